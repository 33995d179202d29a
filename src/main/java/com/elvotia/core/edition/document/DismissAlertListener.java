package com.elvotia.core.edition.document;

import android.content.DialogInterface;

/**
 * Stateless, so one shared instance serves every dialog. Clicking any button only dismisses the
 * dialog, with no other action.
 */
public final class DismissAlertListener implements DialogInterface.OnClickListener {

    /**
     * The only instance of this class
     */
    public static final DismissAlertListener instance = new DismissAlertListener();

    /**
     * Hidden constructor
     */
    private DismissAlertListener() {
    }

    /**
     * Dismiss the dialog
     *
     * @param dialog The dialog that received the click
     * @param which  The button that was clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
