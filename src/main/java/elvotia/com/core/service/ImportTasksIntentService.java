/*
 * Runs the task import on the IntentService worker thread in response to an intent carrying the
 * TASKS action. onHandleIntent marks the application as syncing, and refreshTasks broadcasts a
 * start event and runs ImportTasks. It then shows a notification that opens TasksActivity,
 * broadcasts the locally and remotely updated task ids and clears the syncing flag.
 */
package elvotia.com.core.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.ui.TasksActivity;
import elvotia.com.core.util.BroadcastHelper;

public class ImportTasksIntentService extends IntentService {

    public ImportTasksIntentService() {
        super("ImportTasksIntentService");
    }

    /**
     * Entry point for callers; the action set here is the one onHandleIntent checks, so both
     * strings must stay equal.
     */
    public static void importTasks(Context context) {
        Intent intent = new Intent(context, ImportTasksIntentService.class);
        intent.setAction("elvotia.com.core.service.action.TASKS");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BaseApplication.setSyncing(true);
        if (intent != null && "elvotia.com.core.service.action.TASKS".equals(intent.getAction())) {
            refreshTasks(getApplicationContext());
        }
    }

    private void refreshTasks(Context context) {
        BroadcastHelper.notifyTaskUpdateStart(this);
        ImportTasks importTasksTask = new ImportTasks(context);
        try {
            importTasksTask.perform();
            // The notification is built whenever perform returns without a ServiceException,
            // including when it returns false.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent caffeineDetailIntent = new Intent(this, TasksActivity.class);
            PendingIntent caffeineDetailPendingIntent = PendingIntent.getActivity(this,
                    0, caffeineDetailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentText(getResources().getString(R.string.tasks_refreshed_notification_message))
                    .setSmallIcon(PictBaseApplication.getInstance().getNotificationIcon())
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setOnlyAlertOnce(true)
                    .setTicker(getString(R.string.app_name))
                    .setContentIntent(caffeineDetailPendingIntent)
                    .build();
            if(PictBaseApplication.getInstance().isDisplayNotification()) {
                // The id is fixed, so each refresh replaces the previous notification instead of
                // adding another.
                manager.notify(4515, notification);
            }

        } catch (ServiceException e) {
            e.printStackTrace();
        }

        // Sent whether or not the import succeeded; after a failure the id arrays may be empty or
        // partial.
        BroadcastHelper.notifyTaskUpdate(this, importTasksTask.getLocallyUpdatedIds(), importTasksTask.getRemotelyUpdatedIds());

        BaseApplication.setSyncing(false);
    }
}
