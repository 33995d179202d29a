/*
 * Handles a preference click by writing the negation of Settings' isEnterNewLine through
 * setKeyboardNextButtonEnabled, so the value written depends only on the setting at click time.
 */
package com.elvotia.core.settings;

import android.preference.Preference;

class InvertEnterNewLineClickListener implements Preference.OnPreferenceClickListener {

    final boolean enabled;

    InvertEnterNewLineClickListener(SettingsActivity activity, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Stores the opposite of the current setting.
        Settings.getInstance().setKeyboardNextButtonEnabled(!Settings.getInstance().isEnterNewLine());
        return true;
    }
}
