/*
 * Digit key of the passcode picker: it looks up the button's value in the fragment's button-code
 * map, appends it to the entered digits, then calls onNewDigit.
 */
package com.elvotia.core.login.startup;

import android.support.v7.widget.AppCompatButton;
import android.view.View;

import java.util.List;

final class DigitClickListener implements View.OnClickListener {

	final AppCompatButton button;
	final DCPassCodePickerFragment fragment;
	@Override
	public final void onClick(final View view) {
		final List enteredDigits = this.fragment.enteredDigits;
		final Integer value = this.fragment.getButtonCodes().get(this.button);
		// A button with no entry in the map adds 0, not null, so the digit list never holds nulls.
		enteredDigits.add(value != null ? value : 0);
		this.fragment.onNewDigit();
	}

	DigitClickListener(AppCompatButton button, DCPassCodePickerFragment fragment) {
		this.button = button;
		this.fragment = fragment;
	}
}
