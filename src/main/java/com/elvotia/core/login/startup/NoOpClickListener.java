/*
 * A dialog click listener that does nothing, shared as the single NO_OP instance, for buttons that
 * need a listener but no action.
 */
package com.elvotia.core.login.startup;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

	public static final NoOpClickListener NO_OP;
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}

	static {
		NO_OP = new NoOpClickListener();
	}
}
