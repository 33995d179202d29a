/*
 * Opens the settings activity's managed dialog with id -1008 when its preference is clicked, and
 * reports the click as handled.
 */
package com.elvotia.core.settings;

import android.preference.Preference;

class ShowDeleteItemsDialogClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    ShowDeleteItemsDialogClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(-1008);
        return true;
    }

}
