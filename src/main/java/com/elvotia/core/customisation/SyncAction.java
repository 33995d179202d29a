/*
 * Starts DCSyncActivity unless a sync is already running, in which case a long toast says so; args
 * are ignored.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.sync.DCSyncActivity;

public final class SyncAction implements IAction {
	
	public static final SyncAction INSTANCE = new SyncAction();
	
	private SyncAction(){}
	
	@Override
	public final void perform(Context context, Object[] args) {
		
		int requestCode = CustomActions.RESULT_CODE_RESTART;
		
		if (BaseApplication.isSyncing()) {
			Toast.makeText(context, context.getString(R.string.backgroundSynchronizationInProgress), Toast.LENGTH_LONG).show();
		}
		else {
			// The shared flag is set before launch, which also stops DCHomeActivity's onResume
			// from starting a second sync.
			BaseApplication.setSyncing(true);
			Intent intent = new Intent(context, DCSyncActivity.class);
			// and start the activity
			context.startActivity(intent);
		}
	}

}
