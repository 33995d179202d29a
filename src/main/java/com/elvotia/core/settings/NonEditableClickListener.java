/*
 * SettingsActivity attaches this click handler to each preference whose custom setting is not
 * editable. A click reverses any two-state toggle and shows a short toast saying the setting
 * cannot be changed.
 */
package com.elvotia.core.settings;

import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.Toast;

import com.elvotia.core.R;

public final class NonEditableClickListener implements Preference.OnPreferenceClickListener
{
    public final SettingsActivity activity;

    public NonEditableClickListener(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The preference has already toggled itself before this listener runs: toggle it back.
        if (preference instanceof TwoStatePreference) ((TwoStatePreference) preference).setChecked(!((TwoStatePreference) preference).isChecked());
        // The toast runs for every preference type, including plain ones that have nothing to
        // revert.
        Toast.makeText(activity, R.string.settings_non_editable_setting, Toast.LENGTH_SHORT).show();
        // Returning false reports the click as not consumed by this listener.
        return false;
    }
}
