/*
 * A view click listener that dispatches on its action code to a DCSyncFragment. Code 0 asks for
 * the password, passing the stored error, and code 1 starts synchronisation. Any other code throws
 * NullPointerException. The fragment must be a DCSyncFragment or the cast fails.
 */
package com.elvotia.core.login.startup;

import android.view.View;

public final class SyncActionListener implements View.OnClickListener {

	public final int action;
	public final Object fragment;
	public final Object extra;
	public final Object error;
	@Override
	public final void onClick(final View view) {
		switch (this.action) {
			case 0:
				((DCSyncFragment) this.fragment).askForPassword((Throwable) this.error);
			break;
			case 1:
				((DCSyncFragment) this.fragment).startSync();
			break;
			default:
				throw new NullPointerException();
		}
	}

	public SyncActionListener(int action, Object fragment, Object extra, Object error) {
		this.action = action;
		this.fragment = fragment;
		this.extra = extra;
		this.error = error;
	}
}
