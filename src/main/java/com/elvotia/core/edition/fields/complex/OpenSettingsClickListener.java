/*
 * Click listener that calls the openAppSettings activity extension on the given activity at each
 * click, ignoring which view was clicked.
 */
package com.elvotia.core.edition.fields.complex;

import android.view.View;

import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.extensions.ActivityKt;

public final class OpenSettingsClickListener
 implements View.OnClickListener {
    public final BaseActivity activity;

    public OpenSettingsClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ActivityKt.openAppSettings(activity);
    }
}
