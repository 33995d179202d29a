package com.elvotia.core.customisation;

import com.elvotia.core.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import timber.log.Timber;

/**
 * Error callback of the token refresh that {@link ProgressWebViewClient} runs on an HTTP 401:
 * the failure is logged and reported on the web page screen.
 */
class WebviewRefreshCallback implements Function1<Throwable, Unit> {
    final WebviewActivity activity;

    WebviewRefreshCallback(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Throwable throwable) {
        Timber.w(throwable, "Token refresh failed for the web page");
        activity.runOnUiThread(() -> activity.alert(activity.getString(R.string.error_unknown_verbose)));
        return Unit.INSTANCE;
    }
}
