/*
 * On any check change, for a complete-submission or filter-task model, sets auto-submit to the
 * opposite of the constructor's checked value and ask-before-submit to that value; isChecked is
 * ignored.
 */
package com.elvotia.core.settings.nfc;

import android.widget.CompoundButton;

class NfcOptionCheckListener implements CompoundButton.OnCheckedChangeListener{

	final NFCAdminOptionFragment fragment;
	final boolean checked;

	NfcOptionCheckListener(NFCAdminOptionFragment fragment, boolean checked) {
		this.fragment = fragment;
		this.checked = checked;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!fragment.visibilityApplied) {
			if (fragment.model.isCompleteSubmission() || fragment.model.isFilterTask()) {
				// The flag is raised before the setChecked calls, so a listener they fire finds it
				// set and skips this block.
				fragment.visibilityApplied = true;
				fragment.autoSubmitBox.setChecked(!checked);
				fragment.askBeforeSubmitBox.setChecked(checked);
			}
		}

		fragment.visibilityApplied = false;
	}

}
