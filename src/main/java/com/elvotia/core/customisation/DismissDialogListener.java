/*
 * A single shared dialog button listener that closes whichever dialog raised the click, whatever
 * button was pressed.
 */
package com.elvotia.core.customisation;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener instance = new DismissDialogListener();

    private DismissDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
