/*
 * Flips the grid-mode add/remove controls setting each time its preference is clicked, reading and
 * writing the value through the Settings singleton.
 */
package com.elvotia.core.settings;

import android.preference.Preference;

class InvertSettingClickListener implements Preference.OnPreferenceClickListener {

    final boolean enabled;

    InvertSettingClickListener(SettingsActivity activity, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Stores the opposite of the current setting.
        Settings.getInstance().setGridModeAddRemoveControls(!Settings.getInstance().areGridModeAddRemoveButtonsEnabled());
        return true;
    }
}
