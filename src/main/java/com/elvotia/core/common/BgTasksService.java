/*
 * Runs queued background tasks on the IntentService worker thread, one intent at a time. Each
 * intent must carry a TaskEnum under TASK_ID and a Class under ACTIVITY_CLASS, or a
 * RuntimeException is thrown before any work starts. Progress is reported to BaseApplication:
 * onTaskStarted first, then onTaskCompleted on success or onTaskError on failure. For
 * CLEAR_ALL_TASK the sync timestamps are reset and ClearAllDataTask runs; after the switch the
 * broadcast server time is set back to DAConstants.DEFAULT_TIMESTAMP_FOR_BROADCAST_FUN. The
 * intent's wakeful hold is released in finally.
 */
package com.elvotia.core.common;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elvotia.core.api.servicetask.ClearAllDataTask;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.settings.Settings;

import timber.log.Timber;

public class BgTasksService extends IntentService {

    /**
     * Intent extra keys shared with callers; only TASK_ID and ACTIVITY_CLASS are read in this
     * class.
     */
    public static final String TASK_RESULT_EXTRA_KEY = "TASK_RESULT";
    public static final String TASK_ERROR_MSG_EXTRA_KEY = "TASK_ERROR_MSG";
    public static final String TASK_ERROR_CODE_EXTRA_KEY = "TASK_ERROR_CODE";
    public static final String TASK_STATUS_EXTRA_KEY = "TASK_STATUS";
    public static final String TASK_ID_EXTRA_KEY = "TASK_ID";

    public static final String TASK_ACTIVITY_CLASS_KEY = "ACTIVITY_CLASS";
    public static final String TASK_RESULT_MESSAGE = "TASK_MESSAGE";

    public BgTasksService() {
        // The name given to IntentService labels its worker thread.
        super("TasksService");
    }
    
    public enum TaskEnum {
        CLEAR_ALL_TASK
    }
    
    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        TaskEnum taskId = (TaskEnum) intent.getSerializableExtra(TASK_ID_EXTRA_KEY);
        Class activityClass=(Class) intent.getSerializableExtra(TASK_ACTIVITY_CLASS_KEY);

        Timber.d("Got task id: %s", taskId);

        // Both required extras are checked outside the try block, so a missing one is thrown to
        // the caller rather than passed to onTaskError.
        if (taskId==null || taskId.name().equals("")) {
            throw new RuntimeException("Intent extra TASK_ID is required");
        }
        
        if(activityClass==null){
            throw new RuntimeException("Intent extra ACTIVITY_CLASS is required");
        }
        BaseApplication application = (BaseApplication) getApplication();
        // The third argument is passed as null.
        application.onTaskStarted(taskId,activityClass, null);
        try {
            switch (taskId) {
                case CLEAR_ALL_TASK:
                    Settings.getInstance().
                            resetsetLastSynchronizationTimestamps();
                    new ClearAllDataTask(this).perform();

                    application.onTaskCompleted(taskId, null, null);
                    break;
            }
            // reset broadcastFun timestamp
            Settings.getInstance().setBroadcastSubmissionsServerTime(DAConstants.DEFAULT_TIMESTAMP_FOR_BROADCAST_FUN);
        } catch (Exception e) {
            // Any exception from the task or the settings writes ends up here and is not rethrown;
            // onTaskCompleted is then not called.
            application.onTaskError(taskId, e);
        } finally {
            // Runs after success or failure and releases the wake lock that
            // WakefulBroadcastReceiver.startWakefulService holds for this intent.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
