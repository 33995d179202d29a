/*
 * Turns action-tagged broadcasts into wakeful service starts. Each non-empty action goes to
 * BgTasksService with the TASK_ID and ACTIVITY_CLASS extras copied over. The upload action is the
 * exception and goes to BackgroundUploaderService instead. Some actions also add a TASK_PRMS
 * payload, whose type depends on the action.
 */
package elvotia.com.core.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import elvotia.com.core.BackgroundUploaderService;
import elvotia.com.core.BgTasksService;

public class PictBaseWakeFullReceiver extends WakefulBroadcastReceiver {
    /**
     * These are the action strings matched against the incoming intent. Only upload, status
     * update, task deletion and document deletion are tested below; any other non-empty action
     * starts BgTasksService with just the common extras.
     */
    public static final String UPLOAD_DOCUMENTS = "upload_documents";
    public static final String DELETE_TASKS = "delete_tasks";
    public static final String DELETE_DOCUMENTS = "delete_documents";
    public static final String UPDATE_TASK_STATUS = "update_task_status";
    public static final String SYNC_CONTEXT = "sync_context";
    public static final String IMPORT_STRUCTURE = "import_structure";
    public static final String IMPORT_TASKS = "import_tasks";
    public static final String SYNC_ALL = "sync_all";
    public static final String CLEAR_ALL = "clear_all";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String taskAction = intent.getAction();
        // A missing or empty action starts no service.
        if (taskAction == null || TextUtils.isEmpty(taskAction)) {
            return;
        }

        Intent service = new Intent(context, BgTasksService.class);
        service.putExtra("TASK_ID", intent.getSerializableExtra("TASK_ID"));
        service.putExtra("ACTIVITY_CLASS", intent.getSerializableExtra("ACTIVITY_CLASS"));

        if (taskAction.equals(UPLOAD_DOCUMENTS)) {
            // Replacing the intent discards the extras copied above, so the uploader is started
            // without TASK_ID or ACTIVITY_CLASS.
            service = new Intent(context, BackgroundUploaderService.class);
        } else if (taskAction.equals(UPDATE_TASK_STATUS)) {
            // A status update sends a single id, which becomes -1 when absent. Both delete actions
            // send an array of ids instead.
            service.putExtra("TASK_PRMS", intent.getLongExtra("TASK_PRMS", -1L));
            service.putExtra("TASK_STATE", intent.getStringExtra("TASK_STATE"));
        } else if (taskAction.equals(DELETE_TASKS)) {
            service.putExtra("TASK_PRMS", intent.getLongArrayExtra("TASK_PRMS"));
        } else if (taskAction.equals(DELETE_DOCUMENTS)) {
            service.putExtra("TASK_PRMS", intent.getLongArrayExtra("TASK_PRMS"));
        }

        // startWakefulService holds a wake lock until the started service calls
        // completeWakefulIntent with this intent.
        startWakefulService(context, service);
    }
}
