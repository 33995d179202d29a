/*
 * Stateless singleton used as the "no" button of the clear-all confirmation dialog in
 * SettingsActivity; a click just dismisses it.
 */
package com.elvotia.core.settings;

import android.content.DialogInterface;

public final class DismissDialogFallbackListener implements DialogInterface.OnClickListener
{
    public static final DismissDialogFallbackListener INSTANCE = new DismissDialogFallbackListener();

    private DismissDialogFallbackListener()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
