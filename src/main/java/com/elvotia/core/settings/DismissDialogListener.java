/*
 * Stateless singleton dialog button handler whose click only dismisses the dialog it belongs to;
 * INSTANCE is the shared object.
 */
package com.elvotia.core.settings;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener
{
    public static final DismissDialogListener INSTANCE = new DismissDialogListener();

    private DismissDialogListener()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
