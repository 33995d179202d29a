/*
 * Closes the dialog whose button was clicked; one shared, stateless instance serves every dialog.
 */
package com.elvotia.core.submissions;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {

    /**
     * The private constructor keeps this the only instance.
     */
    public static final DismissDialogListener instance = new DismissDialogListener();

    private DismissDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
