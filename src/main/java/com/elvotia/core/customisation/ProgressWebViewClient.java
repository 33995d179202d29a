package com.elvotia.core.customisation;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.core.R;

/**
 * Keeps all navigation inside the WebView, shows a progress bar while a page loads, and uses the
 * page title as the activity title.
 */
class ProgressWebViewClient extends WebViewClient {
    final WebviewActivity activity;
    final ProgressBar progressBar;
    // Set by the first 401: a page that still answers 401 is not refreshed and reloaded again.
    boolean retried;

    ProgressWebViewClient(WebviewActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The URL is loaded in this same view, and returning true means the request is handled
        // here and not passed to another app.
        view.loadUrl(request.getUrl().toString());
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // update the page's title
        activity.setTitle(view.getTitle());
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
        activity.setTitle(R.string.please_wait);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        // On the first 401 the page is blanked and a token refresh runs off the UI thread; once it
        // succeeds the page is reloaded on the UI thread. WebviewRefreshCallback reports a failed
        // refresh.
        if (errorResponse.getStatusCode() == 401 && !retried) {
            retried = true;
            webView.loadUrl("about:blank");
            // With the new token, the page is loaded again from the intent URL.
            ElvotiaApi.INSTANCE.refresh(new WebviewRefreshCallback(activity))
                    .subscribe(token -> activity.runOnUiThread(() -> WebviewActivity.reload(activity)), throwable -> { });
        }
    }

}
