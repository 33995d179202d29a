/*
 * Handles a download started inside the web view by passing its URL to the app's download manager
 * and then finishing the hosting activity, so the web view screen closes once a download begins.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.elvotia.core.services.DCDownloadManager;

public final class WebviewDownloadListener implements DownloadListener {
    public final WebviewActivity activity;

    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Activity activity = this.activity;
        DCDownloadManager.INSTANCE.download(activity, Uri.parse(url));
        activity.finish();
    }

    public WebviewDownloadListener(WebviewActivity activity) {
        this.activity = activity;
    }
}
