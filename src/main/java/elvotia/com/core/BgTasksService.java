/*
 * Runs long background jobs one intent at a time on the IntentService worker thread. Each intent
 * carries a TaskEnum id and an activity class as extras. The handler reports the start to the
 * application, dispatches on the id, and then reports completion, completion without effect,
 * cancellation or error to that same application object. Cancellation is cooperative: the
 * application holds each task's status, and the handler polls it between steps through
 * isTaskCanceling. The wakeful intent is released in a finally block once the try is entered.
 */
package elvotia.com.core;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.receiver.PictBaseWakeFullReceiver;
import elvotia.com.core.service.ClearAllDataTask;
import elvotia.com.core.service.DeleteDocumentTask;
import elvotia.com.core.service.DeleteTask;
import elvotia.com.core.service.ImportStructuresTask;
import elvotia.com.core.service.ImportTasks;
import elvotia.com.core.service.PostKeyTask;
import elvotia.com.core.service.SyncContextTask;
import elvotia.com.core.service.UploadDocumentTask;
import elvotia.com.core.service.exception.NoEffectException;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.service.exception.TasksNotFoundException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.ExceptionHelper;
import elvotia.com.core.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * IntentService to manage background tasks which can take a while to process.
 */
public class BgTasksService extends IntentService {

	public static final String TASK_ID_EXTRA_KEY = "TASK_ID";
	public static final String TASK_PARAMS_EXTRA_KEY = "TASK_PRMS";

	public static final String TASK_ACTIVITY_CLASS_KEY = "ACTIVITY_CLASS";

	public static final String TASK_RESULT_EXTRA_KEY = "TASK_RESULT";
	public static final String TASK_ERROR_CODE_EXTRA_KEY = "TASK_ERROR_CODE";
	public static final String TASK_RESULT_MESSAGE = "TASK_MESSAGE";

	public static final String TASK_STATE_EXTRA_KEY = "TASK_STATE";
	public static final String TASK_ERROR_MSG_EXTRA_KEY = "TASK_ERROR_MSG";
	public static final String TASK_STATUS_EXTRA_KEY = "TASK_STATUS";

	public static final int GENERAL_ERROR = 100;

	/**
	 * Enum types for all background tasks
	 */
	public enum TaskEnum {
		IMPORT_TASKS_TASK,
		DELETE_TASKS_TASK,
		REQUEST_CERTIFICATE_TASK,
        IMPORT_STRUCTURES_TASK,
		SYNC_CONTEXT,
		DOWNLOAD_SUBMISSION,
		SYNC_ALL,
		DELETE_DOCUMENTS_TASK,
		SUBMIT_TASK_STATE,
		CLEAR_ALL_TASK,
		SEARCH_IMPORT_TASK
	}

	/**
	 * Only DELETE_DOCUMENTS_TASK, DELETE_TASKS_TASK and SYNC_ALL return true; every other id falls
	 * through the switch and keeps the false default.
	 */
	public static boolean isTaskCancellable(TaskEnum taskId) {
		boolean isTaskCancellable = false;

		switch (taskId) {
			case DELETE_DOCUMENTS_TASK:
			case DELETE_TASKS_TASK:
			case SYNC_ALL:
				isTaskCancellable = true;
				break;
		}

		return isTaskCancellable;
	}

	public BgTasksService() {
		super("TasksService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("TasksService", "onHandleIntent: " + intent);
		TaskEnum taskId = (TaskEnum) intent.getSerializableExtra(TASK_ID_EXTRA_KEY);
		Class activityClass = (Class) intent.getSerializableExtra(TASK_ACTIVITY_CLASS_KEY);
		Log.d("TasksService", "Got task id: " + taskId);

		// Both extras are required, and a missing one aborts with a RuntimeException before the
		// application is told the task started.
		if (taskId == null || taskId.name().equals("")) {
			throw new RuntimeException("Intent extra " + TASK_ID_EXTRA_KEY + " is required");
		}

		if (activityClass == null) {
			throw new RuntimeException("Intent extra " + TASK_ACTIVITY_CLASS_KEY + " is required");
		}

		PictBaseApplication application = (PictBaseApplication)getApplication();
		// Start is reported before any work, so the application has a status to track and to flip
		// to CANCELING while the task runs.
		application.onTaskStarted(taskId, activityClass, null);

		try {

			switch (taskId) {
				case IMPORT_TASKS_TASK:
					Log.d("TasksService", "Task: " + taskId + " starting");
					StringBuilder msgImportTasks = new StringBuilder();

					ImportTasks importTasksTask = new ImportTasks(BgTasksService.this);
					try {
						importTasksTask.perform();
						// The message is count plus label: 0 tasks gives the R.string.no text and
						// label_tasks, 1 gives "1" and task_screen_title, and 3 gives "3" and
						// label_tasks.
						msgImportTasks.append(importTasksTask.getImportedTasks().size() == 0 ? getString(R.string.no) : importTasksTask.getImportedTasks().size())
								.append(" ").append(importTasksTask.getImportedTasks().size() == 1 ? getString(R.string.task_screen_title) : getString(R.string.label_tasks));
						application.onTaskCompleted(taskId, msgImportTasks.toString(), null);
					} catch (NoEffectException e) {

						// NoEffectException here means there was nothing to import, so it is
						// reported as a no-effect completion with the pending-tasks message rather
						// than as an error.
						application.onTaskCompletedWithoutEffect(taskId, getString(R.string.you_have_no_pending_tasks), null);
					}


					break;

				case DELETE_TASKS_TASK:
					Log.d("TasksService", "Task: " + taskId + " starting");
					boolean cancel = false;
					// Cancellation is checked before each deletion, so deletions already done are
					// kept. For example, with 5 ids and a cancel after the second, 2 tasks are
					// deleted and onTaskCancelled is reported.
					for (long taskElvotiaId : intent.getLongArrayExtra(TASK_PARAMS_EXTRA_KEY)) {
						if (isTaskCanceling(taskId)) {
							Log.d("TasksService", "Task: " + taskId + " has been cancelled, doing nothing");
							cancel = true;
							break;
						}

						new DeleteTask(BgTasksService.this, taskElvotiaId).perform();
					}
					if (cancel) {
						application.onTaskCancelled(taskId, null);
					} else {
						application.onTaskCompleted(taskId, null, null);
					}
					break;

                case IMPORT_STRUCTURES_TASK:
					// Without a network connection the task is still reported as completed,
					// carrying the no_network message instead of an error.
					if (NetworkHelper.isConnected(BgTasksService.this)) {
						try {
							// A ServiceException from posting the registration key is only
							// printed, so the structure import still runs.
							new PostKeyTask(Settings.getInstance().getGCMRegistrationId(), BgTasksService.this).execute();

						} catch (ServiceException e) {
							e.printStackTrace();
						}

						StringBuilder builderStructures = new StringBuilder();
						ImportStructuresTask importStructures = new ImportStructuresTask(BgTasksService.this);
						importStructures.perform();
						// The message lists new structures and then old ones; new=2 and old=1
						// gives "2 label_structures structures_added 1 label_structure".
						builderStructures.append(importStructures.getNewStructures() == 0 ? getString(R.string.no) : importStructures.getNewStructures())
								.append(" ")
								.append(importStructures.getNewStructures() == 1 ? getString(R.string.label_structure) : getString(R.string.label_structures))
								.append(" ")
								.append(getString(R.string.structures_added))
								.append(" ")
								.append(importStructures.getOldStructures() == 0 ? getString(R.string.no) : importStructures.getOldStructures())
								.append(" ")
								.append(importStructures.getOldStructures() == 1 ? getString(R.string.label_structure) : getString(R.string.label_structures));
						String msgImportStructures = builderStructures.toString();
                        Log.d("TasksService", "Task: " + taskId + " completed");
                        application.onTaskCompleted(taskId, msgImportStructures, null);
					} else {
						application.onTaskCompleted(taskId, getString(R.string.no_network), null);
					}
					break;
				case SYNC_CONTEXT:
					// cancellation possible:
					if (!isTaskCanceling(TaskEnum.SYNC_CONTEXT)) {
						String msgSyncContext = "";
						StringBuilder builderSyncContext = new StringBuilder();

						SyncContextTask syncContextTask = new SyncContextTask(BgTasksService.this);
						syncContextTask.perform();

						// With added=2 and updated=3 this gives "2 fiche ajouté à votre contexte
						// et 3 fiche mise à jour". With neither, only a single space remains. With
						// only additions, a trailing space follows.
						builderSyncContext
								.append(syncContextTask.getNbAdded() > 0 ? syncContextTask.getNbAdded() + " fiche ajouté à votre contexte" : "")
								.append((syncContextTask.getNbAdded() > 0 && syncContextTask.getNbUpdated() > 0) ? " et " : " ")
								.append(syncContextTask.getNbUpdated() > 0 ? syncContextTask.getNbUpdated() + " fiche mise à jour" : "");

						msgSyncContext = builderSyncContext.toString();
						application.onTaskCompleted(taskId, msgSyncContext, null);
					} else {
						application.onTaskCancelled(taskId, null);
					}
					break;
				// Runs three phases in order (structure import, task import, then upload of saved
				// documents), with a cancellation check after each of the first two. Each phase
				// appends its part to one shared message.
				case SYNC_ALL:
					Log.d("TasksService", "Task: " + taskId + " starting");
					String msgSyncAll;
					StringBuilder builderSyncAll = new StringBuilder();
                    ImportStructuresTask importStructures = new ImportStructuresTask(BgTasksService.this);
                    try {
                        importStructures.perform();
                        builderSyncAll
                                .append(importStructures.getNewStructures() == 0 ? getString(R.string.no) : importStructures.getNewStructures())
                                .append(" ")
                                .append(importStructures.getNewStructures() == 1 ? getString(R.string.label_structure) : getString(R.string.label_structures))
                                .append(" ")
                                .append(getString(R.string.structures_added))
                                .append(" ")
                                .append(importStructures.getOldStructures() == 0 ? getString(R.string.no) : importStructures.getOldStructures())
                                .append(" ")
                                .append(importStructures.getOldStructures() == 1 ? getString(R.string.label_structure) : getString(R.string.label_structures))
                                .append(" ")
                                .append(getString(R.string.structures_updated))
                                .append(" ");
                    } catch ( NoEffectException e) {
                        // A no-effect structure import does not stop the sync; its exception
                        // message becomes the structures part of the text.
                        builderSyncAll.append(e.getMessage());
                    }
					if (isTaskCanceling(taskId)) {
						application.onTaskCancelled(taskId, null);
						break;
					}
					try {
						ImportTasks importTasks = new ImportTasks(BgTasksService.this);
						importTasks.perform();
						builderSyncAll.append(importTasks.getImportedTasks().size() == 0 ? getString(R.string.no) : importTasks.getImportedTasks().size())
								.append(" ").append(importTasks.getImportedTasks().size() == 1 ? getString(R.string.task_screen_title) : getString(R.string.label_tasks))
								.append(" ")
								.append(getString(R.string.tasks_updated))
								.append(" ");
					} catch (ServiceException e) {
						// A ServiceException caused by TasksNotFoundException is tolerated and
						// leaves no tasks part in the message. Any other cause is rethrown to the
						// outer catch and reported through onTaskError.
						if (!(e.getCause() instanceof TasksNotFoundException)) {
							throw e;
						}
					}

					if (isTaskCanceling(taskId)) {
						application.onTaskCancelled(taskId, null);
						break;
					}

					List<Long> ids = DocumentDAO.getInstance().findSavedDocumentIds();
					// The count is taken before uploading, so the message gives the number of
					// documents attempted, not the number that succeeded.
					builderSyncAll.append(ids.size() == 0 ? getString(R.string.no) : ids.size())
							.append(" ")
							.append(ids.size() == 1 ? getString(R.string.label_submission) : getString(R.string.label_submissions))
							.append(" ")
							.append(getString(R.string.documents_uploaded_msg));

					// Up to four uploads run at once, and invokeAll blocks until every one has
					// finished or failed.
					ExecutorService service = Executors.newFixedThreadPool(4);
					List callables = new ArrayList<>(ids.size());
					for (Long id : ids) {
						callables.add(new UploadDocumentTask(BgTasksService.this, id.longValue(), null, -1, null, null, false));
					}

					try {
						List<Future> invokeAll = service.invokeAll(callables);
						for (Future future : invokeAll) {
							try {
								// Each future is checked on its own, so a failed upload is logged
								// and the rest are still collected.
								future.get();
							} catch (ExecutionException e) {
								// Don't stop in case of error in one submission set
								if (e.getCause() != null) {
									Log.e("TasksService", "Background submission failed: " + ExceptionHelper.getMessage(e.getCause()));
									Crashlytics.logException(e.getCause());
								} else {
									Log.e("TasksService", "Background submission failed: Unknown cause - " + ExceptionHelper.getMessage(e));
									Crashlytics.logException(e);
								}
							}
						}
						invokeAll.clear();
					} catch (InterruptedException e) {
						Log.e("TasksService", "Background submission failed: " + ExceptionHelper.getMessage(e));
						Crashlytics.logException(e);
					} finally {
						// A new pool is created on each run, so it is shut down in finally to free
						// its threads whether the uploads succeeded or not.
						service.shutdown();
					}

					callables.clear();
					msgSyncAll = builderSyncAll.toString();


                    // Completion is reported only if the user is still logged in; otherwise the
                    // task ends with no completion callback.
                    if(Settings.getInstance().isLogged()) {
						application.onTaskCompleted(taskId, msgSyncAll, null);
					}
					break;
				case DELETE_DOCUMENTS_TASK:
					Log.d("TasksService", "Task: " + taskId + " starting");
					new DeleteDocumentTask(BgTasksService.this, intent.getLongArrayExtra(TASK_PARAMS_EXTRA_KEY),true).perform();
					application.onTaskCompleted(taskId, null, null);
					break;

				case CLEAR_ALL_TASK:
					// Stored synchronization timestamps are reset before the data is cleared.
					Settings.getInstance().resetsetLastSynchronizationTimestamps();
					new ClearAllDataTask(BgTasksService.this).perform();
					application.onTaskCompleted(taskId, null, null);
					break;
			}
		} catch (Exception e) {
			// Errors other than NoEffectException are logged and sent to Crashlytics. Every
			// exception, including no-effect ones that no inner catch handled, is still passed to
			// onTaskError.
			if (!(e instanceof NoEffectException)) {
				Log.e("TasksService", ExceptionHelper.getMessage(e));
				Crashlytics.logException(e);
			}

			application.onTaskError(taskId, e);
		} finally {
			// Releases the wake lock held by the wakeful receiver for this intent after success or
			// failure.
			PictBaseWakeFullReceiver.completeWakefulIntent(intent);
		}
	}

	private boolean isTaskCanceling(TaskEnum taskEnum) {
		// Reads the status the application keeps for the task; it is true only while that status
		// is CANCELING.
		return ((PictBaseApplication)getApplication()).getTaskStatus(taskEnum) == BaseApplication.TaskStatus.CANCELING;
	}
}
