/*
 * Backspace key of the passcode picker: it removes the last entered digit and tells the fragment,
 * and does nothing when no digit has been entered.
 */
package com.elvotia.core.login.startup;

import android.view.View;

final class BackspaceClickListener implements View.OnClickListener {

	final DCPassCodePickerFragment fragment;
	@Override
	public final void onClick(final View view) {
		if (!this.fragment.enteredDigits.isEmpty()) {
			this.fragment.enteredDigits.remove(this.fragment.enteredDigits.size() - 1);
			this.fragment.onNewDigit();
		}
	}

	BackspaceClickListener(DCPassCodePickerFragment fragment) {
		this.fragment = fragment;
	}
}
