/*
 * Defines static IAction constants that open the app's screens from a given Context. Each action
 * reads an untyped params array by position and builds an Intent. Several actions read or write
 * through DAO singletons before navigating: NEW_ITEM finds the latest structure version and hands
 * off to CREATE_ITEM, EDIT_ITEM_FOR_TASK marks a task and creates or reuses its document, and
 * EDIT_ITEM picks an editable or read-only screen. The two home actions build their Intent from
 * homeClass, which stays null until setHomeClass is called. LOGOUT can wait on a background thread
 * for running sync and upload tasks, then logoutLocalUser saves sync timestamps, clears session
 * settings, closes the database and restarts at the launcher, splash or multi-user screen.
 */
package elvotia.com.core.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.Task;
import elvotia.com.core.service.BaseServiceTask;
import elvotia.com.core.service.UploadDocumentTask;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.settings.SettingsActivity;
import elvotia.com.core.ui.AutofillActivity;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.DocumentsActivity;
import elvotia.com.core.ui.GridDetailsListActivity;
import elvotia.com.core.ui.ListItemActivity;
import elvotia.com.core.ui.MultiUserActivity;
import elvotia.com.core.ui.SelectStructureActivity;
import elvotia.com.core.ui.SelectStructureSearchActivity;
import elvotia.com.core.ui.SplashActivity;
import elvotia.com.core.ui.SyncActivity;
import elvotia.com.core.ui.TasksActivity;
import elvotia.com.core.ui.WebviewActivity;
import elvotia.com.core.ui.nfc.NFCAdminActivity;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;

import java.util.Calendar;

import timber.log.Timber;

/**
 * This class contains the actions that open the app's screens.
 */
public class ActivityActions {

	public static final String TAG = ActivityActions.class.getSimpleName();

	public static final int RESULT_CODE_RESTART = 1000;

	/**
	 * Extra keys under which MY_ITEMS passes a structure id (as a long) and a view name (as a
	 * string) to DocumentsActivity.
	 */
	public static final String EXTRA_MY_ITEMS_ID_STRUCTURE = "EXTRA_MY_ITEMS_ID_STRUCTURE";
	public static final String EXTRA_MY_ITEMS_VIEW = "EXTRA_MY_ITEMS_VIEW";

	/**
	 * Target screen of SWITCH_TO_HOME and SWITCH_TO_HOME_WITH_SYNC; it is null until setHomeClass
	 * runs, so those actions depend on it being set first.
	 */
	private static Class<?> homeClass = null;
	/**
	 * Screen NEW_ITEM opens when no structure id is given; this class has no setter for it, so
	 * here it is always the structure selection screen.
	 */
	private static Class<?> newItemActivityClass = SelectStructureActivity.class;

	public static void setHomeClass(Class<?> homeClass) {
		ActivityActions.homeClass = homeClass;
	}

	public static Class<?> getHomeClass() {
		return homeClass;
	}

	/**
	 * Creates an item for the given structure, or opens the structure selection
	 */
	public static final IAction NEW_ITEM = new IAction() {

		@Override
		public void perform(final Context context, Object... params) {
			// The first arguments is the parameters
			if (params != null && params.length > 0) {
				// The cast is unchecked, so anything other than a string map fails with
				// ClassCastException. With null or empty params nothing happens. Example:
				// {"id_structure": "42"} creates an item for structure 42 at the version
				// getMaxVersion returns.
				final SimpleArrayMap<String, String> value = (SimpleArrayMap<String, String>) params[0];
				if (value.containsKey("id_structure")) {
					// Long.valueOf throws NumberFormatException if the stored id is not numeric.
					Long structureId = Long.valueOf(value.get("id_structure"));
					Integer structureVersion = StructureDAO.getInstance().getMaxVersion(structureId);
					// RESULT_FIRST_USER becomes the request code, which is params[0] for
					// CREATE_ITEM.
					CREATE_ITEM.perform(context, Activity.RESULT_FIRST_USER, structureId, structureVersion);
				} else {
					Intent intent = new Intent(context, newItemActivityClass);
					// With CLEAR_TOP, if a selection screen is already in the back stack, the
					// activities above it are removed instead of a second copy being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}

			}
		}
	};

	public static final IAction MY_ITEMS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// With no params the list opens with no structure or view extras.
			Intent intent = new Intent(context, DocumentsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// the first argument is the parameters
			if (params != null && params.length > 0) {
				SimpleArrayMap<String, String> args = (SimpleArrayMap<String, String>) params[0];
				if (args.containsKey("id_structure")) {
					// parseLong throws NumberFormatException on a non-numeric id.
					intent.putExtra(EXTRA_MY_ITEMS_ID_STRUCTURE, Long.parseLong(args.get("id_structure")));
				}
				if (args.containsKey("view")) {
					intent.putExtra(EXTRA_MY_ITEMS_VIEW, args.get("view"));
				}
			}
			context.startActivity(intent);
		}
	};

	public static final IAction MY_TASKS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, TasksActivity.class);
			// NEW_TASK is set only when exactly one param is given and it is Boolean true; Android
			// needs this flag to start an activity from a non-Activity context.
			if (params != null && params.length == 1 && params[0] instanceof Boolean && (boolean)params[0]){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	};


	public static final IAction NFC_ADMIN = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, NFCAdminActivity.class);
			context.startActivity(intent);
		}
	};

	public static final IAction SYNCHRONIZATION = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// The syncing flag keeps two sync screens from starting at once. It is set to true
			// before the screen starts, and nothing in this class resets it.
			if (BaseApplication.isSyncing()) {
				Toast.makeText(context,
						context.getString(R.string.backgroundSynchronizationInProgress),
						Toast.LENGTH_LONG).show();
			} else {
				BaseApplication.setSyncing(true);
				Intent intent = new Intent(context, SyncActivity.class);
				context.startActivity(intent);
			}
		}
	};

	public static final IAction SETTINGS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// The admin password dialog and the settings result both need a BaseActivity, so any
			// other context does nothing.
			if (context instanceof BaseActivity) { // As we need onActivityResult to get called,
													// calling from base activity
				final BaseActivity activity = (BaseActivity) context;
				// When an admin password is enabled, the settings screen is not started here; only
				// the password dialog is shown.
				if (PictBaseApplication.getInstance().getSettings().isAdminPasswordEnabled()) {
					activity.showDialog(BaseActivity.ASK_ADMIN_PASSWORD);
				} else {
					Intent intent = new Intent(context, SettingsActivity.class);
					activity.startActivityForResult(intent, BaseActivity.SETTINGS_REQUEST_CODE);
				}
			}
		}
	};


	/**
	 * Logout user and clear settings
	 */
	public static final IAction LOGOUT = new IAction() {

		@Override
		public void perform(final Context context, Object... params) {

			final BaseServiceTask contextSyncingTask = PictBaseApplication.getInstance().getContextSyncingTask();
			final UploadDocumentTask uploadingDocumentsTask = PictBaseApplication.getInstance().getUploadingDocumentsTask();

			// Waiting happens only when a task exists and the network is connected. Offline,
			// logout runs at once even if a task object exists.
			if ((contextSyncingTask!=null || uploadingDocumentsTask!=null) && NetworkHelper.isConnected(context)) {
				if (contextSyncingTask != null)
					contextSyncingTask.setCancelAsked(true);
				// The pending-logout broadcast is sent before waiting so receivers can react while
				// tasks wind down.
				BroadcastHelper.notifyPendingLogout(context);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls every 100 ms until the sync task reports done and the upload is no
						// longer in progress. There is no timeout, so logout waits as long as
						// either task runs.
						while ((contextSyncingTask != null && !contextSyncingTask.isDone())
								|| (uploadingDocumentsTask != null && uploadingDocumentsTask.isInProgress())) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// An interrupt is only printed; the loop keeps polling.
								e.printStackTrace();
							}
						}
						// After the tasks end: the done broadcast goes out, the sync task
						// reference is cleared, and logout runs on this background thread.
						BroadcastHelper.notifyLogoutDone(context);
						PictBaseApplication.getInstance().setContextSyncingTask(null);
						logoutLocalUser(context);
					}
				}).start();
			} else {
				logoutLocalUser(context);
			}
		}
	};

	/**
	 * Saves or destroys the connected user's local data, clears session settings, closes the
	 * database, then starts the next entry screen.
	 */
	private static void logoutLocalUser(Context context) {

		// If no user matches the connected id, the user-specific steps are skipped, but settings
		// are still cleared.
		LocalUser localUser = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
		if (localUser != null) {
			String dbId = localUser.getDbId();
			// Outside demo mode, the last structure, task and context sync timestamps are copied
			// from settings into the user's record. This must happen before the timestamps are
			// reset, or they would be lost. An empty value leaves the field unchanged; a
			// non-numeric one throws NumberFormatException. The structure timestamp is keyed by
			// dbId only; the task and context timestamps are keyed by platform URL plus dbId.
			if (!Settings.isDemoMode()) {
				String structureTimestamp = Settings.getInstance().getLastStructureSynchronizationTimestamp(dbId);
				if (!TextUtils.isEmpty(structureTimestamp))
					localUser.setTimestampStructure(Long.parseLong(structureTimestamp));

				String taskTimestamp = Settings.getInstance().getLastTaskSynchronizationTimestamp(Settings.getInstance()
						.getPlatformURL(), dbId);
				if (!TextUtils.isEmpty(taskTimestamp))
					localUser.setTimestampTask(Long.parseLong(taskTimestamp));

				String contextTimestamp = Settings.getInstance().getLastContextSynchronizationTimestamp(Settings.getInstance()
						.getPlatformURL(), dbId);
				if (!TextUtils.isEmpty(contextTimestamp))
					localUser.setTimestampContext(Long.parseLong(contextTimestamp));

				LocalUserDAO.getInstance().update(localUser);
				// With multi user, we now reset the last sync time stamps so it is not carried over user to user!
				Settings.getInstance().resetsetLastSynchronizationTimestamps();
			} else {
				// destroy all demo mode users (instances and files)
				Settings.setIsDemoMode(false);
				// In demo mode, the flag is cleared, then the user's database, context files and
				// record are removed, in that order.
				PictbaseDB.getInstance().destroyDb(context, localUser);
				IOUtils.deleteUserContextFiles(localUser);
				LocalUserDAO.getInstance().delete(localUser.getId());
			}
		}

		// These resets run whether or not a user was found; -1 replaces the connected user and app
		// id.
		Settings.getInstance().setConnectedUser(-1l);
		Settings.getInstance().setAppId(-1l);
		Settings.getInstance().setDeviceId(null);
		Settings.getInstance().setToken(null);
		Settings.getInstance().setVerticalMetier(null);

		// The database is closed only after the user record has been updated or deleted above.
		PictbaseDB.getInstance().close();

		// Start app with splash screen again (or multiuser if available)
		Intent intent = null;
		// With no local users left, the app restarts through its own launcher intent, with no
		// extra flags set here.
		if (LocalUserDAO.getInstance().getLocalUsers().isEmpty()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			// With no secured users for the current platform URL, the app goes to the splash
			// screen. Otherwise the multi-user screen opens, carrying a splash Intent as its
			// "splash" extra.
			if (LocalUserDAO.getInstance().getSecuredUsers(Settings.getInstance().getPlatformURL()).isEmpty())
				intent = new Intent(context, SplashActivity.class);
			else {
				intent = new Intent(context, MultiUserActivity.class);
				intent.putExtra("splash", new Intent(context, SplashActivity.class));
			}
			// Return to splash, all acivities finish
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// An Activity context is finished before the next screen starts, so it does not stay
			// behind it.
			if (context instanceof Activity)
				((Activity) context).finish();
			else
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens the autofill screen */
	public static final IAction AUTOFILL = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			context.startActivity(new Intent(context, AutofillActivity.class));
		}
	};

	public static final IAction SEARCH = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, SelectStructureSearchActivity.class);
			// Same flag rule as MY_TASKS: NEW_TASK only for a single Boolean true param.
			if (params != null && params.length == 1 && params[0] instanceof Boolean && (boolean)params[0]){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	};

	/** Returns to the home activity */
	public static final IAction SWITCH_TO_HOME = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, homeClass);
			// CLEAR_TOP is always set; addFlags keeps it when NEW_TASK is added.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (params != null && params.length == 1 && params[0] instanceof Boolean && (boolean)params[0]){
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	};

	/** SWITCH TO HOME with SYNCHRONIZATION*/
	public static final IAction SWITCH_TO_HOME_WITH_SYNC = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, homeClass);
			// "synch" is always true for this action.
			intent.putExtra("synch", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// A single param either adds NEW_TASK (Boolean true) or marks a demo launch (the
			// string "ACTION_LAUNCH_DEMO"); any other single value is ignored.
			if (params != null && params.length == 1  ){
				if( params[0] instanceof Boolean && (boolean)params[0]) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}else if (params[0] instanceof String && params[0].equals("ACTION_LAUNCH_DEMO")){
					intent.putExtra("ACTION_LAUNCH_DEMO", true);
				}
			}

			context.startActivity(intent);
		}
	};

	/** Opens the submission of a task for editing */
	public static final IAction EDIT_ITEM_FOR_TASK = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// Params by position: request code, Task, validated NFC scan count. These casts are
			// outside the try, so wrong types throw to the caller instead of showing the dialog.
			int requestCode = (int) params[0];
			final Task task = (Task) params[1];
			int nbScans = (int) params[2];
			try {
				Document taskSubmission = task.getDocument();
				// If the task has no document, or its structure version is not stored, nothing
				// happens and no screen opens.
				if (taskSubmission != null) {
					Structure taskSubmissionStructure = StructureDAO.getInstance().findByIdAndVersion(taskSubmission.getStructureId(),
							taskSubmission.getStructureVersion());
					if (taskSubmissionStructure != null) {
						// Mark an active task as in progress
						if (task.getStatus().equals("active")) {
							task.setStatus("in_progress");
							TaskDAO.getInstance().update(task);
						}

						// An existing document for this structure, version and task is reused, so
						// reopening a task resumes the same submission instead of creating
						// another.
						Document document = DocumentDAO.getInstance().findByStructureAndTask(taskSubmissionStructure.getId(), taskSubmissionStructure.getVersion(), task.getId());
						if (document == null) {
							// A type 0 document is the task's own document and is used directly;
							// any other type is copied through createFromDocument. The scan count
							// is stored only when the document is first linked, so a reused
							// document keeps its earlier count.
							document = taskSubmission.getType() == 0 ? taskSubmission : DocumentDAO.getInstance().createFromDocument(taskSubmission, true);
							document.setTaskId(task.getId());
							document.setNbNfcScansValidated(nbScans);
							DocumentDAO.getInstance().update(document);
						}

						// Fill start time
						if (taskSubmissionStructure.getStartTaskFieldId() != null) {
							// The start-time field is filled with the current epoch milliseconds
							// only when it is empty. Reopening the task later keeps the first
							// opening time.
							Line startLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), taskSubmissionStructure.getStartTaskFieldId());
							if (startLine != null && TextUtils.isEmpty(startLine.getValue())) {
								startLine.setValue(String.valueOf(Calendar.getInstance().getTimeInMillis()));
								LineDAO.getInstance().update(startLine);
							}
						}

						// Now trigger the intent
						Intent intent = new Intent(context, DocumentActivity.class);
						intent.putExtra("doc_id", document.getId());
						((Activity) context).startActivityForResult(intent, requestCode);
					}
				}
			} catch (Exception e) {
				// Any failure in the lookup, update or launch steps is shown as a dialog holding
				// the exception's toString.
				e.printStackTrace();
				new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setTitle(R.string.error).setMessage(e.toString())
						.setNeutralButton(R.string.ok, null).show();
			}
		}
	};

	/** Creates a new item for the display flow */
	public static final IAction CREATE_ITEM = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// Params by position: request code, structure id (a non-null Long), structure version,
			// then an optional Task and an optional new-task boolean.
			if (params.length < 3) {
				throw new IllegalArgumentException("Not enough parameters to create an item!");
			}
			if (params[1] == null) {
				throw new IllegalArgumentException("Unable to create an item! Structure APP_MODEL_KEY_ID can not be null!");
			}
			int requestCode = (int) params[0];
			Long idStructure = (Long) params[1];
			int structureVersion = (int) params[2];

			// create a new empty document (if any, seek for the current task for tracking)
			Task task = null;
			if (params.length >= 4) {
				task = (Task) params[3];
			}
			boolean newTaskInstance = false;
			// The new-task flag is read only when exactly five params are given; a sixth param or
			// more means it is ignored.
			if (params.length == 5) {
				newTaskInstance = (boolean) params[4];
			}

			// Now trigger the intent
			Intent intent = new Intent(context, DocumentActivity.class);
			if (newTaskInstance) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				// The document is stored before the screen opens; if creation throws, no screen
				// opens and the error is shown instead.
				Document createdDocument = DocumentDAO.getInstance().createDocument(idStructure, structureVersion, task);
				intent.putExtra("doc_id", createdDocument.getId());
				intent.putExtra("IsDeletable", true);
				intent.putExtra("IS_CREATE", true);
				// Activity contexts get a result back through the request code; other contexts use
				// a plain start with no result.
				if (Activity.class.isAssignableFrom(context.getClass())) {
					((Activity) context).startActivityForResult(intent, requestCode);
				} else {
					context.startActivity(intent);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				// An empty or null message falls back to the exception's toString.
				String msg = (e.getMessage() != null && !TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : e.toString();
				// Showing the dialog can itself throw, for example with a context that cannot host
				// a window, so that failure is only reported.
				try {
					new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setTitle(R.string.error).setMessage(msg)
							.setNeutralButton(R.string.ok, null).show();
				} catch (Exception exception) {
					Crashlytics.logException(exception);
				}
			}
		}
	};

	/** Intent call to edit an existing document with current data of display flow */
	public static final IAction EDIT_ITEM = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// This method will try to start an activity with the proper parameter to edit the
			// selected document
			int requestCode = (int) params[0];
			Long idDocument = (Long) params[1];

			// Decision order: a missing document or structure shows an error dialog. A sent
			// document whose structure is not editable after posting opens read-only. A non-draft
			// document under signature approval also opens read-only. Anything else opens for
			// editing. Example: a sent document with editable-after-post true and no signature
			// approval opens editable.
			Document document = DocumentDAO.getInstance().findByPrimaryKey(idDocument);
			if (document == null) {
				String msg = context.getString(R.string.document_not_found_msg);
				Timber.w(msg);
				new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setTitle(R.string.error).setMessage(msg)
						.setNeutralButton(android.R.string.ok, null).show();
			} else {
				Long idStructure = document.getStructureId();
				int structureVersion = document.getStructureVersion();
				Structure structure = StructureDAO.getInstance().findByIdAndVersion(idStructure, structureVersion);
				if (structure == null) {
					String msg = context.getString(R.string.document_no_structure_msg);
					Timber.w(msg);
					new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setTitle(R.string.error).setMessage(msg)
							.setNeutralButton(android.R.string.ok, null).show();
				} else {
					if (document.isSent() && !structure.isEditableAfterPost()) {
						Toast.makeText(context, context.getString(R.string.document_not_editable), Toast.LENGTH_LONG).show();
						openReadOnlyDocument(context, idDocument, requestCode);
					} else {
						if (!document.isDraft() && structure.isSignatureApproval()) {
							Toast.makeText(context, context.getString(R.string.document_not_editable_after_signature), Toast.LENGTH_LONG)
									.show();
							openReadOnlyDocument(context, idDocument, requestCode);
						} else {
							openDocument(context, idDocument, requestCode);
						}
					}
				}
			}
		}

		// Both helpers cast the context to Activity so DocumentActivity can return a result under
		// requestCode.
		private void openDocument(Context context, Long idDocument, int requestCode) {
			Intent intent = new Intent(context, DocumentActivity.class);
			intent.putExtra("doc_id", idDocument);
			((Activity) context).startActivityForResult(intent, requestCode);
		}

		private void openReadOnlyDocument(Context context, Long idDocument, int requestCode) {
			Intent intent = new Intent(context, DocumentActivity.class);
			intent.putExtra("doc_id", idDocument);
			// This extra is the only difference from openDocument.
			intent.putExtra("IS_READ_ONLY", true);
			((Activity) context).startActivityForResult(intent, requestCode);
		}

	};

	/** Intent call to open an existing document read-only */
	public static final IAction READONLY_ITEM = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// This method will try to start an activity with the proper parameter to show the
			// selected document read-only
			int requestCode = (int) params[0];

			Long idDocument = (Long) params[1];
			// from_search defaults to false; a third param must be a Boolean.
			Boolean isFromSearch = false;
			if (params.length >= 3) {
				isFromSearch = (Boolean) params[2];
			}
			Document document = DocumentDAO.getInstance().findByPrimaryKey(idDocument);
			if (document == null) {
				String msg = context.getString(R.string.document_not_found_msg);
				Timber.w(msg);
				new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setTitle(R.string.error).setMessage(msg)
						.setNeutralButton(android.R.string.ok, null).show();
			} else {
				Long idStructure = document.getStructureId();
				int structureVersion = document.getStructureVersion();
				// The structure is checked even though only the document id is passed on, so a
				// document whose structure is missing never opens.
				Structure structure = StructureDAO.getInstance().findByIdAndVersion(idStructure, structureVersion);
				if (structure == null) {
					String msg = context.getString(R.string.document_no_structure_msg);
					Timber.w(msg);
					new AlertDialog.Builder(context, R.style.AppThemeAlertDialog).setTitle(R.string.error).setMessage(msg)
							.setNeutralButton(android.R.string.ok, null).show();
				} else {
					Intent intent = new Intent(context, DocumentActivity.class);
					intent.putExtra("doc_id", document.getId());
					intent.putExtra("IS_READ_ONLY", true);
					intent.putExtra("from_search", isFromSearch);
					((Activity)context).startActivityForResult(intent, requestCode);
				}
			}
		}
	};

	/** Intent call to create detail submissions form for a selected list field */
	public static final IAction CREATE_DETAILS_SUBMISSIONS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// Check parameters
			if (params == null || params.length < 3) {
				// Required params: document id, master structure id, field reference. Optional:
				// previously selected value (default -1), show-selected-only (default false) and
				// autofill text (default "").
				throw new RuntimeException("CREATE_DETAILS_SUBMISSIONS: parameter mismatch");
			}

			Long docId = (Long) params[0];
			Long masterStructureId = (Long) params[1];
			Long listFieldReference = (Long) params[2]; //Field reference
			Long relationId = params.length > 3 ? (Long) params[3] : -1L; //List attach previous selected value
			Boolean displaySelectedItemOnly = params.length > 4 ? (Boolean) params[4] : false;
			String autoFillValue = params.length > 5 ? (String) params[5] : "";

			// Now trigger the intent
			Intent intent = new Intent(context, GridDetailsListActivity.class);
			// Results return to the calling activity under request code 3000.
			intent.putExtra("doc_id", docId);
			intent.putExtra("master_structure_id", masterStructureId);
			// The field reference goes under "relation_id" and the previously selected value under
			// "list_item_id".
			intent.putExtra("relation_id", listFieldReference);
			intent.putExtra("list_item_id", relationId);
			intent.putExtra("display_selected_item_only", displaySelectedItemOnly);
			intent.putExtra("auto_fill_value",autoFillValue);
			((Activity) context).startActivityForResult(intent, 3000);
		}
	};

	/** Intent call to create details submissions form for a selected smart field list  */
	public static final IAction SMART_GRID_SUBMISSIONS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// Check parameters
			if (params == null || params.length != 3) {
				// Exactly three params are required here, with no optional ones.
				throw new RuntimeException("CREATE_DETAILS_SUBMISSIONS: parameter mismatch");
			}

			Long docId = (Long) params[0];
			Long masterStructureId = (Long) params[1];
			Long listFieldReference = (Long) params[2];//Field reference

			// Now trigger the intent
			Intent intent = new Intent(context, ListItemActivity.class);
			intent.putExtra("doc_id", docId);
			intent.putExtra("master_structure_id", masterStructureId);
			// Same keys as CREATE_DETAILS_SUBMISSIONS for the first three values, but it opens
			// ListItemActivity, also under request code 3000.
			intent.putExtra("relation_id", listFieldReference);
			((Activity) context).startActivityForResult(intent, 3000);
		}
	};

	public static final IAction WEBVIEW = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// The first arguments is the parameters
			if (params != null && params.length > 0) {
				final SimpleArrayMap<String, String> value = (SimpleArrayMap<String, String>) params[0];

				// A map without a "url" key passes a null url extra; with null or empty params
				// nothing opens.
				String url = value.get("url");
				Intent intent = new Intent(context, WebviewActivity.class);
				intent.putExtra("url", url);
				context.startActivity(intent);
			}
		}
	};
}
