/*
 * Closes the dialog on any button click; one shared INSTANCE, with a private constructor that
 * blocks other copies.
 */
package com.elvotia.core.common;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
	public static final DialogDismissListener INSTANCE = new DialogDismissListener();
	private DialogDismissListener() {}

	@Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
