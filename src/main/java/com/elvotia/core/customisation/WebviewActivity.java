/*
 * Shows the page named by the intent's "url" extra in a WebView with JavaScript enabled, under a
 * toolbar. ProgressWebViewClient updates the title and the progress bar while pages load. The URL
 * is loaded in onCreate and again through reload after a token refresh that follows a 401.
 */
package com.elvotia.core.customisation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;

public class WebviewActivity extends BaseActivity {

    public static final int DEFAULT_CODE = 0;

    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        // The title starts empty; the web client sets a wait message and then the page title.
        setTitle(null);

        Toolbar toolbar2 = findViewById(R.id.toolbar2);
        if (null != toolbar2) {
            setSupportActionBar(toolbar2);
            if (null != getSupportActionBar()) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        webView = findViewById(R.id.webView);

        final ProgressBar progressBar = findViewById(R.id.webview_progress_bar);

        if (null != webView) {
            // set the default Webview Client
            webView.getSettings().setJavaScriptEnabled(true);
            // The client keeps this activity so it can set the title and call reload.
            webView.setWebViewClient(new ProgressWebViewClient(this, progressBar));
            webView.setDownloadListener(new WebviewDownloadListener(this));
        }

        loadUrlFromIntent();
    }

    private void loadUrlFromIntent() {
        // The url extra is required; if it is missing, the contains call fails.
        String url = getIntent().getStringExtra("url");
        // OAuth authorisation URLs are not loaded directly. A "state=dummy" body is POSTed to the
        // redirect that ElvotiaApi derives.
        if (url.contains("/oauth/v2/auth")) {
            String redirect = ElvotiaApi.INSTANCE.getRedirect(url);
            webView.postUrl(redirect, "state=dummy".getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * ProgressWebViewClient calls this on the UI thread after a token refresh; it reloads the
     * intent URL and posts again for OAuth URLs.
     */
    public static void reload(WebviewActivity activity) {
        activity.loadUrlFromIntent();
    }

}
