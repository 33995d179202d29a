/*
 * Opens SettingsActivity for a result with request code 100; the context must be a BaseActivity,
 * and args are ignored.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.settings.SettingsActivity;

public final class OpenSettingsAction implements IAction {
	
	public static final OpenSettingsAction INSTANCE = new OpenSettingsAction();
	
	private OpenSettingsAction(){}
	
	@Override
	public final void perform(Context context, Object[] args) {
		
		int requestCode = CustomActions.RESULT_CODE_RESTART;
		// A context that is not a BaseActivity fails the cast with ClassCastException.
		Intent i = new Intent(context, SettingsActivity.class);
		((BaseActivity) context).startActivityForResult(i, 100);
		
	}

}
