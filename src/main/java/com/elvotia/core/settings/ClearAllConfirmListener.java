/*
 * Positive-button handler for the clear-all confirmation dialog. A click hands the owning settings
 * activity to DataBackgroundActions.CLEAR_ALL_DATA to perform.
 */
package com.elvotia.core.settings;

import android.content.DialogInterface;

import com.elvotia.core.data.DataBackgroundActions;

public final class ClearAllConfirmListener implements DialogInterface.OnClickListener
{
    public final SettingsActivity activity;

    public ClearAllConfirmListener(SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DataBackgroundActions.CLEAR_ALL_DATA.perform(activity);
    }
}
