/*
 * Confirm-button handler for a numeric settings dialog. It parses the EditText text as an int and,
 * only on success, writes that number into the preference title, the preference default value and
 * SharedPreferences under prefKey.
 */
package com.elvotia.core.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;
import android.widget.EditText;

public final class NumberEditConfirmListener implements DialogInterface.OnClickListener
{
    public final SettingsActivity activity;
    public final EditText input;
    public final Preference preference;
    public final int titleResId;
    public final SharedPreferences prefs;
    public final String prefKey;

    public NumberEditConfirmListener(SettingsActivity activity, EditText input, Preference preference, int titleResId,
            SharedPreferences prefs, String prefKey)
    {
        this.activity = activity;
        this.input = input;
        this.preference = preference;
        this.titleResId = titleResId;
        this.prefs = prefs;
        this.prefKey = prefKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            // Empty, non-numeric or out-of-int-range text throws here, so nothing below runs and
            // the stored value stays unchanged.
            int value = Integer.parseInt(input.getText().toString());
            // The parsed number is turned back into a string so title and default use its normal
            // form, e.g. input "007" is shown and stored as "7".
            String valueStr = String.valueOf(value);
            // titleResId must be a format string taking the number as its one argument.
            preference.setTitle(activity.getString(titleResId, valueStr));
            preference.setDefaultValue(valueStr);
            // apply() writes asynchronously; the int stored here is what createNumberPreference
            // reads back on the next screen build.
            prefs.edit().putInt(prefKey, value).apply();
        }
        catch (NumberFormatException e)
        {
            Log.d("SettingsActivity", "Could not parse " + e);
        }
    }
}
