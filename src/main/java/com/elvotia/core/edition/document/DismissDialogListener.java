/*
 * Shared, stateless click listener that closes whichever dialog was clicked, reused through its
 * single static instance.
 */
package com.elvotia.core.edition.document;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {

    /**
     * The only instance of this class
     */
    public static final DismissDialogListener instance = new DismissDialogListener();

    /**
     * Hidden constructor
     */
    private DismissDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignores which button was pressed, so any button wired here closes the dialog.
        dialog.dismiss();
    }
}
