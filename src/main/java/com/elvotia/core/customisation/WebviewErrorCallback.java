/*
 * A Kotlin one-argument callback that, for any error value it receives, schedules
 * WebviewActivity.reload for the activity on the UI thread and returns null.
 */
package com.elvotia.core.customisation;

import kotlin.jvm.functions.Function1;

public final class WebviewErrorCallback implements Function1 {
    public final WebviewActivity activity;

    public final Object invoke(Object value) {
        final Throwable err = (Throwable)value;
        this.activity.runOnUiThread(new Runnable() {
            public final void run() {
                WebviewActivity.reload(WebviewErrorCallback.this.activity);
            }
        });
        return null;
    }

    public WebviewErrorCallback(WebviewActivity activity) {
        this.activity = activity;
    }
}
