/*
 * On every click of the view it is attached to, launches the system location settings screen from
 * the held activity.
 */
package com.elvotia.core.common;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public final class LocationSettingsClickListener implements View.OnClickListener {
    public final BaseActivity activity;

    public LocationSettingsClickListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
