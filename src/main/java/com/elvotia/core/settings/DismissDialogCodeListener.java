/*
 * Shared, stateless dialog button handler that only dismisses its dialog; the private constructor
 * leaves INSTANCE as the sole object.
 */
package com.elvotia.core.settings;

import android.content.DialogInterface;

public final class DismissDialogCodeListener implements DialogInterface.OnClickListener
{
    public static final DismissDialogCodeListener INSTANCE = new DismissDialogCodeListener();

    private DismissDialogCodeListener()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
