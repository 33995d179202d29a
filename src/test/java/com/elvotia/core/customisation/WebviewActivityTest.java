/*
 * Tests the in-app web view reached through the "webview" route, against pages served by the
 * session's test server. A 401 from the web view client makes it refresh the token off the UI
 * thread, blank the view, and load the page again once; a second 401 after that reload is left
 * alone. A download finishes the activity and hands a request to the system DownloadManager. The
 * DOWNLOAD_COMPLETE broadcast then either reports a failure in a toast or opens the finished file
 * through the FileProvider. An OAuth authorisation URL given as "url" leaves nothing loaded
 * through loadUrl.
 */
package com.elvotia.core.customisation;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.elvotia.air.api.ElvotiaApi;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.customisation.model.ElvotiaURI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "/webview?url" opens the page in the app (a 401 refreshes the token and reloads); a download goes to the system download manager, whose failure is reported
 *  and whose finished file is opened (ACTION_VIEW through the FileProvider); an "/oauth/v2/auth" URL is not loaded as such (it is POSTed). */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    /**
     * Session harness, which also provides the local server the pages are fetched from.
     */
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pageLoadsAndDownloadIsHandedToTheDownloadManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A page on the harness's test server.
        String page = app.server().url() + "/help/index.html";
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        // The page URL is percent-encoded so that its own ':', '/', '?' and '&' stay inside the
        // url parameter instead of being read as parts of the app URI.
        ElvotiaURI uri = new ElvotiaURI("elvotia-air://app/webview?url=" + android.net.Uri.encode(page));
        uri.getAction().perform(home, uri.getParameters());
        // The action only starts WebviewActivity; the intent it started is reused to build that
        // activity by hand.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, started).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // HTTP 401: the token is refreshed and the page loaded again.
        String token = ElvotiaApi.INSTANCE.getRedirect("");
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, null,
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        LoggedInApp.waitFor(() -> page.equals(shadowOf(webView).getLastLoadedUrl()), "page loaded again");
        assertNotEquals(token, ElvotiaApi.INSTANCE.getRedirect(""));

        String file = app.server().url() + "/files/report.pdf";
        // A download is handed over and the web activity finishes at once.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        assertTrue(controller.get().isFinishing());
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // Exactly one request is queued, for the same URL the page offered.
        assertEquals(file, shadowOf(request).getUri().toString());

        // The request description is the last path segment of the file URL.
        assertEquals("report.pdf", shadowOf(request).getDescription().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // ID 0 is the first request; marking it failed and sending the completion broadcast yields
        // a toast starting with the failure text.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        LoggedInApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "download result");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.dm_status_failed)));

        // The finished file, where the download manager wrote it (the public Download folder of the device's storage),
        // is opened through the FileProvider.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // A second download gets ID 1, which the next broadcast names.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // The broadcast for a successful download starts the view activity on the main looper,
        // which idling runs.
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is served through the FileProvider authority under external_files, as
        // Download/report.pdf, the public Download folder set just above.
        assertEquals("content://com.elvotia.air.DCDownloadProvider/external_files/Download/report.pdf", view.getDataString());

        // An OAuth authorisation URL with a client_id query is not loaded through loadUrl, so the
        // shadow records no loaded URL.
        WebviewActivity auth = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", app.server().url() + "/oauth/v2/auth?client_id=x")).setup().get();
        assertNull(shadowOf((WebView) auth.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** On a 401 the token refresh runs off the UI thread: the callback returns with the page blanked, and the page comes back once the refresh is done. */
    @Test
    public void unauthorizedPageRefreshesWithoutBlockingTheCallback() throws Exception {
        // A page on the harness's test server, opened directly through the "url" extra.
        String page = app.server().url() + "/help/index.html";
        WebView webView = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", page)).setup().get().findViewById(R.id.webView);
        String token = ElvotiaApi.INSTANCE.getRedirect("");
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, null,
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        // The callback returns having loaded only about:blank; the page itself has not come back
        // yet, since the refresh runs elsewhere.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The page comes back once the refresh is done, with a token that differs from the one
        // held before.
        LoggedInApp.waitFor(() -> page.equals(shadowOf(webView).getLastLoadedUrl()), "page loaded again");
        assertNotEquals(token, ElvotiaApi.INSTANCE.getRedirect(""));
    }

    /** A page that still answers 401 once the token is refreshed and the page reloaded is left as it is, not refreshed and reloaded again and again. */
    @Test
    public void pageStillUnauthorizedAfterTheRefreshIsNotReloadedAgain() throws Exception {
        // A page on the harness's test server, opened directly through the "url" extra.
        String page = app.server().url() + "/help/index.html";
        WebView webView = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", page)).setup().get().findViewById(R.id.webView);
        WebResourceResponse unauthorized = new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null);
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, null, unauthorized);
        // The first 401 leads to one refresh and reload of the page.
        LoggedInApp.waitFor(() -> page.equals(shadowOf(webView).getLastLoadedUrl()), "page loaded again");
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, null, unauthorized);
        // A second 401 after that reload neither blanks nor reloads: the last loaded URL is still
        // the page.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
