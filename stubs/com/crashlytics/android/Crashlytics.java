// Stand-in for Crashlytics (com.crashlytics.android): reports go to android.util.Log instead of a remote service.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile boolean disabled;

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
        disabled = core.isDisabled();
    }

    public static void logException(Throwable throwable) {
        if (disabled || throwable == null) {
            return;
        }
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void log(String message) {
        if (disabled) {
            return;
        }
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        if (disabled) {
            return;
        }
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(message));
    }

    public static void setString(String key, String value) {
        if (disabled) {
            return;
        }
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
