/*
 * Singleton click listener that dismisses whichever dialog it is attached to, whatever button was
 * pressed.
 */
package com.elvotia.core.common;

import android.content.DialogInterface;

public final class DialogDismissOnClickListener implements DialogInterface.OnClickListener {
	public static final DialogDismissOnClickListener INSTANCE = new DialogDismissOnClickListener();
	private DialogDismissOnClickListener() {}

	@Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
