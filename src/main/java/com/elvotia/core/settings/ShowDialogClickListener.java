/*
 * Opens the settings activity's managed dialog with id -1002 when its preference is clicked, and
 * reports the click as handled.
 */
package com.elvotia.core.settings;

import android.preference.Preference;

public final class ShowDialogClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity activity;

    public ShowDialogClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.showDialog(-1002);
        return true;
    }
}
