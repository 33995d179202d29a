/*
 * Home screen that starts synchronisation and reports background task results. onCreate performs
 * logout when no session exists and reopens the database when it is missing or closed. It also
 * restores the syncRequested flag from the "synch" intent extra or from saved state. onResume
 * combines that flag with the migration and last-sync checks, and launches SyncActivity under
 * request code 12 when online and no sync is running. Completed or failed sync, structure and task
 * imports produce messages. Task, document, context and drawer broadcasts refresh the widget
 * counters.
 */
package com.elvotia.air.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvotia.air.R;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.SyncActivity;
import elvotia.com.core.ui.customization.CustomScreenActivity;
import elvotia.com.core.ui.customization.CustomWidgetLayout;
import elvotia.com.core.util.GooglePlayServiceHelper;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;

import java.io.Serializable;
import java.util.List;

/**
 * Home screen.
 */
public class DAHomeActivity extends CustomScreenActivity {
	/** State for whether a synchronisation has been requested */
	private boolean syncRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Execution continues after the logout action, so the database and sync setup below still
		// run.
		if(!Settings.getInstance().isLogged()){
			ActivityActions.LOGOUT.perform(this);
		}

		// A null or closed handle is closed fully first, so initializeDb starts from a clean
		// state.
		if(PictbaseDB.getInstance().getDB() == null || !PictbaseDB.getInstance().getDB().isOpen()){
			PictbaseDB.getInstance().close();
			BaseApplication.getInstance().initializeDb();
		}

		// Called for its own side effects; the returned value is not used.
		GooglePlayServiceHelper.isAvailable(this);

		// A fresh launch reads the request from the caller's intent, and a recreation reads what
		// onSaveInstanceState stored, so a pending sync survives rotation.
		if (savedInstanceState == null) {
			this.syncRequested = getIntent().getBooleanExtra("synch", false);
		} else {
			this.syncRequested = savedInstanceState.getBoolean("synch", false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("synch", syncRequested);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is only ever widened here: once true, it stays true until a sync actually
		// starts.
		syncRequested = syncRequested || BaseApplication.isAMigrationVersion() || checkLastSync();

		// All three conditions are needed, so an offline resume keeps syncRequested true and tries
		// again on the next resume.
		if (this.syncRequested && NetworkHelper.isConnected(this) && !BaseApplication.isSyncing()) {
			BaseApplication.setSyncing(true);
			// Clearing the migration flag and setting the syncing flag before starting stops a
			// later resume from launching a second SyncActivity.
			BaseApplication.setIsAMigrationVersion(false);
			startActivityForResult(new Intent(this, SyncActivity.class), 12);
			this.syncRequested = false;
		}

		// A missing device id means there is no usable session, so the home screen closes.
		if (TextUtils.isEmpty(Settings.getInstance().getDeviceId())) {
			finish();
		}

		try {
			// Status is stored as the ordinal text of the enum, so MIGRATED is matched by its
			// index in DocumentStatusEnum.
			List<Document> submissions = DocumentDAO.getInstance().findAllByField("status", String.valueOf(Document.DocumentStatusEnum.MIGRATED.ordinal()), "");
			if (!submissions.isEmpty()) {
				// With 3 migrated documents, the quantity string for 3 is picked and its
				// placeholder is filled with 3.
				alert(String.format(getResources().getQuantityString(R.plurals.form_to_check_short, submissions.size()), submissions.size()));
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// 12 is the SyncActivity request code, so the screen is rebuilt once the sync returns,
			// whatever the outcome.
			case 12:
				initializeScreen();
				break;
			default:
				//Nothing to do
				break;
		}
	}

	/**
	 * Called when a background task stops.
	 * @param task the task which has been run
	 * @param resultCode the result status of that task
	 * @param data the task result
	 * @param errorCode the error code, if any
	 * @param errorMessage the error message, if any
	 */
	@Override
	protected void onBackgroundTaskStopped(BgTasksService.TaskEnum task, BaseApplication.TaskStatus resultCode, Serializable data, String errorCode, String errorMessage) {
		super.onBackgroundTaskStopped(task, resultCode, data, errorCode, errorMessage);

		if (task == BgTasksService.TaskEnum.SYNC_ALL) {
			if (resultCode == BaseApplication.TaskStatus.COMPLETED) {
				// When submissions are deleted on upload, only notify if uploaded documents remain.
				if (getApp().getSettings().isDeleteSubmissionOnUpload()) {
					// With delete-on-upload, the success toast only shows while uploaded documents
					// remain; an empty list shows nothing.
					if (!DocumentDAO.getInstance().findUploadedIds().isEmpty()) {
						success(getString(R.string.sync_complete));
					}
				} else {
					success(getString(R.string.sync_complete));
				}
			}
			else if (resultCode == BaseApplication.TaskStatus.ERROR) {
				// Sync errors go through dialog 101 with the stored message, unlike import errors,
				// which use displayTaskError.
				setAlertMsg(errorMessage);
				showDialog(101);
			}
		} else if (task == BgTasksService.TaskEnum.IMPORT_STRUCTURES_TASK) {
			if (resultCode == BaseApplication.TaskStatus.ERROR) {
				displayTaskError(errorCode, errorMessage);
			} else if (resultCode == BaseApplication.TaskStatus.COMPLETED) {
				success(getString(R.string.structures_updated));
			}
		} else if (task == BgTasksService.TaskEnum.IMPORT_TASKS_TASK) {
			if (resultCode == BaseApplication.TaskStatus.ERROR) {
				displayTaskError(errorCode, errorMessage);
			} else if (resultCode == BaseApplication.TaskStatus.COMPLETED) {
				success(getString(R.string.tasks_updated));
			}
		}

		// Runs for every task type and status, including RUNNING or unhandled tasks.
		getApp().invalidateTask(task);
	}

	@Override
	protected void handleLocalIntentAction(Intent intent) {
		// Any local broadcast with an action refreshes every widget counter, whichever filter
		// matched.
		if (intent != null && intent.getAction() != null){
			for (CustomWidgetLayout widget : widgets) {
				widget.updateCounter();
			}
		}
	}

	@Override
	protected void addLocalIntentFilters(List<IntentFilter> localIntentFilters) {
		// A null list is ignored, so no filters are registered for this screen.
		if (localIntentFilters != null) {
			localIntentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TASK_UPDATE"));
			localIntentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TASK_DELETE"));
			localIntentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));
			localIntentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
            localIntentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPDATE"));

			localIntentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE"));
		}
	}

	@Override
	protected String getScreenName() {
		return "home";
	}

}
