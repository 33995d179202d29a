/*
 * On every click, passes the held activity to ActivityKt.openAppSettings.
 */
package com.elvotia.core.common;

import android.view.View;

import com.elvotia.core.common.extensions.ActivityKt;

public final class OpenSettingsClickListener implements View.OnClickListener {
    public final BaseActivity activity;

    public OpenSettingsClickListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        ActivityKt.openAppSettings(activity);
    }
}
