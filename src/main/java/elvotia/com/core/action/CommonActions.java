/*
 * Holds the shared IAction instances that screens trigger. UPLOAD_UNSENT_ITEMS works in place:
 * inside one database transaction it marks every saved document as uploading, and only after a
 * commit does it ask the application to upload them. Every other action builds an Intent aimed at
 * PictBaseWakeFullReceiver and hands it to the application's startBackgroundTask together with a
 * progress message. That Intent carries an action string, a TASK_ID enum and the class of the
 * calling context. The context passed in must be a BaseActivity for the upload action, and its
 * application context must be a PictBaseApplication for the others.
 */
package elvotia.com.core.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import elvotia.com.core.BgTasksService;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.receiver.PictBaseWakeFullReceiver;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.util.PictbaseDB;

import java.util.List;

/**
 * Provides some common and generic action implementations
 */
public final class CommonActions {

	/**
	 * Uploads unsent documents
	 */
	public static final IAction UPLOAD_UNSENT_ITEMS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			List<Long> docIds = DocumentDAO.getInstance().findSavedDocumentIds();

			// With nothing to send, the action informs the user and returns before any transaction
			// is opened.
			if (docIds.isEmpty()) {
				((BaseActivity) context).inform(context.getString(R.string.no_documents_upload));
				return;
			}

			// All status changes share one transaction, so the documents either all become
			// UPLOADING or none do.
			PictbaseDB.getInstance().beginTransaction();
			boolean error = false;
			try {
				for (final Long docId : docIds) {
					try {
						// The status is stored as the enum ordinal written as text, so reordering
						// DocumentStatusEnum changes what rows already stored mean.
						DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), docId, false);
					} catch (DAOException e) {
						// A failure on one id does not stop the loop: each failing id raises its
						// own alert, and the flag keeps the transaction from being marked
						// successful.
						Log.e("UPLOAD_UNSENT_ITEMS", "Failed to save the document", e);
						((BaseActivity) context).alert(String.format(context.getString(R.string.document_save_error), e.toString()));
						error = true;
					}
				}
				if (!error) {
					// commit changes only if no error
					PictbaseDB.getInstance().transactionSuccessfull();
				}
			} finally {
				// The transaction is ended in finally whether or not it was marked successful, so
				// it is closed even when a runtime exception escapes the loop.
				PictbaseDB.getInstance().endTransaction();
			}
			// After a failed batch, no upload is started and no count is shown.
			if (error) {
				return;
			}
			// This runs only when the status change was committed. The count shown is the
			// number of ids found, e.g. 3 ids gives the plural for 3.
			PictBaseApplication.getInstance().uploadDocuments();
			((BaseActivity) context).inform(context.getResources().getQuantityString(R.plurals.uploading_documents, docIds.size(), docIds.size()));
		}
	};

	/**
	 * Updates the list of tasks
	 */
	public static final IAction UPDATE_TASKS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
			intent.setAction("import_tasks");
			// The TASK_ID extra, not the action string, names the BgTasksService job to run; each
			// action pairs its own string with its own enum value.
			intent.putExtra("TASK_ID", BgTasksService.TaskEnum.IMPORT_TASKS_TASK);
			// The calling context's Class object travels as an extra, so the background task knows
			// which activity started it.
			intent.putExtra("ACTIVITY_CLASS", context.getClass());
			getPictBaseApplication(context).startBackgroundTask(intent, context.getString(R.string.update_tasks_msg));
		}
	};

	/**
	 * Synchronizes the context
	 */
	public static final IAction SYNC_CONTEXT = new IAction() {
		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
			intent.setAction("sync_context");
			intent.putExtra("TASK_ID", BgTasksService.TaskEnum.SYNC_CONTEXT);
			intent.putExtra("ACTIVITY_CLASS", context.getClass());
			getPictBaseApplication(context).startBackgroundTask(intent, context.getString(R.string.synchronizationInProgress));
		}
	};

	/**
	 * Imports structures
	 */
	public static final IAction UPDATE_STRUCTURES = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
			intent.setAction("import_structure");
			intent.putExtra("TASK_ID", BgTasksService.TaskEnum.IMPORT_STRUCTURES_TASK);
			intent.putExtra("ACTIVITY_CLASS", context.getClass());
			getPictBaseApplication(context).startBackgroundTask(intent, context.getString(R.string.synchronizationInProgress));
		}
	};

	/**
	 * Clears all data
	 */
	public static final IAction CLEAR_ALL_DATA = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
			intent.setAction("clear_all");
			intent.putExtra("TASK_ID", BgTasksService.TaskEnum.CLEAR_ALL_TASK);
			intent.putExtra("ACTIVITY_CLASS", context.getClass());
			getPictBaseApplication(context).startBackgroundTask(intent, context.getString(R.string.please_wait));
		}
	};

	/**
	 * Synchronizes everything
	 */
	public static final IAction SYNC_ALL = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
			intent.setAction("sync_all");
			intent.putExtra("TASK_ID", BgTasksService.TaskEnum.SYNC_ALL);
			intent.putExtra("ACTIVITY_CLASS", context.getClass());
			getPictBaseApplication(context).startBackgroundTask(intent, context.getString(R.string.synchronizationInProgress));
		}
	};

	/**
	 * Deletes items. First parameter should be the list of document ids
	 */
	public static final IAction DELETE_ITEMS = new IAction() {

		@Override
		public void perform(Context context, Object... params) {
			// params[0] must be a List<Long>; an empty params array or another type throws here,
			// before any Intent is built.
			List<Long> docIds = (List<Long>) params[0];
			// The ids are copied into a primitive array because the Intent carries them as long[],
			// e.g. [4L, 9L] becomes {4, 9}; a null element would throw while unboxing.
			long ids[] = new long[docIds.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = docIds.get(i);
			}

			Intent intent = new Intent(context, PictBaseWakeFullReceiver.class);
			intent.setAction("delete_documents");
			intent.putExtra("TASK_ID", BgTasksService.TaskEnum.DELETE_DOCUMENTS_TASK);
			intent.putExtra("ACTIVITY_CLASS", context.getClass());
			intent.putExtra("TASK_PRMS", ids);
			getPictBaseApplication(context).startBackgroundTask(intent, context.getString(R.string.delete_item_msg));
		}
	};

	private static PictBaseApplication getPictBaseApplication(Context context) {
		// Throws ClassCastException unless the application object is a PictBaseApplication.
		return (PictBaseApplication) context.getApplicationContext();
	}

}
