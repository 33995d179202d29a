/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread and turns push events
 * into local actions. Send errors and server-side deletions are reported to Crashlytics, while
 * normal messages are acted on only for the current vertical, a logged-in user, and when
 * SyncActivity is not in the foreground. Depending on the event extra it starts a throttled task
 * import, changes the ElvotiaLogger level, or runs a context sync with a progress notification.
 * The wakeful intent is released once handling finishes so the receiver's wake lock can be
 * dropped.
 */
package elvotia.com.core;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import elvotia.com.core.receiver.GCMBroadcastReceiver;
import elvotia.com.core.service.ImportTasksIntentService;
import elvotia.com.core.service.SyncContextTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.SyncActivity;
import elvotia.com.core.util.StringUtils;
import elvotia.com.core.ws.ElvotiaLogger;

import java.util.List;
import java.util.logging.Level;

import timber.log.Timber;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Values expected in the message's event extra; onHandleIntent compares them with equals, so
     * matching is exact and case sensitive.
     */
    public static final String EVENT_CONTEXT = "context_changed";
    public static final String EVENT_TASKS_CHANGED = "tasks_changed";
    public static final String EVENT_DISABLE_LOG = "disable_debug";
    public static final String EVENT_ENABLE_LOG = "enable_debug";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips all processing and goes straight to releasing the wake
        // lock.
        if (!extras.isEmpty()) {
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Timber.e("GCM error", extras);
                Crashlytics.logException(new Exception("GCM error: " + StringUtils.safe(extras.toString())));
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Timber.i("GCM message deleted on server", extras);
                Crashlytics.logException(new Exception("GCM message deleted on server: " + StringUtils.safe(extras.toString())));
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String event = intent.getStringExtra("event");
                String vertical = intent.getStringExtra("vertical");

                Timber.i("GCM message received for vertical " + StringUtils.safe(vertical));

                ActivityManager m = (ActivityManager)PictBaseApplication.getInstance()
                                                                        .getSystemService(Context.ACTIVITY_SERVICE);

                // Only the top task is fetched, to check whether the user is currently on
                // SyncActivity.
                List<ActivityManager.RunningTaskInfo> taskList = m.getRunningTasks(1);
                ComponentName currentTask = taskList.isEmpty() ? null : taskList.get(0).topActivity;
                // Three filters must all pass: the message's vertical equals the short name of the
                // vertical in Settings, a user is logged in, and SyncActivity is not the top
                // activity; otherwise the message is only logged.
                if(Settings.getInstance().getVerticalMetier().getShortName().equals(vertical)
                    && Settings.getInstance().isLogged()
                    && (currentTask == null || !SyncActivity.class.getName().equals(currentTask.getClassName()))) {

                    Timber.i("GCM message received for event " + StringUtils.safe(event));

                    if(EVENT_TASKS_CHANGED.equals(event)) {
                        importTasksIfNeeded();
                    } else if(EVENT_ENABLE_LOG.equals(event)) {
                        // The timeout extra is parsed as an int and passed with Level.ALL; a
                        // missing or non-numeric value makes parseInt throw.
                        ElvotiaLogger.setLevel(Level.ALL, Integer.parseInt(intent.getStringExtra("timeout")));
                    } else if(EVENT_DISABLE_LOG.equals(event)) {
                        ElvotiaLogger.setLevel(Level.WARNING, 0);
                    } else if(EVENT_CONTEXT.equals(event) && Settings.getInstance().isSynchroContext()) {
                        syncContext();
                    } else {
                        Timber.w("Unknown/unsupported GCM event", event);
                    }
                } else {
                    Timber.i("Received notification for vertical "
                             + (vertical == null ? "unknown" : vertical)
                             + " while using "
                             + Settings.getInstance().getVerticalMetier().getShortName());
                }
            }
        }
        // Runs after the message branches so the wake lock taken by GCMBroadcastReceiver is
        // released; an exception thrown earlier in this method would skip it.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Runs the sync on this service's worker thread, so onHandleIntent does not return until
     * perform finishes.
     */
    private void syncContext() {
        // The syncing flag set here makes importTasksIfNeeded skip task imports while this sync is
        // in progress.
        BaseApplication.setSyncing(true);

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder notif = new NotificationCompat.Builder(this);
        notif.setTicker(getString(R.string.update_context));
        notif.setSmallIcon(PictBaseApplication.getInstance().getNotificationIcon());
        notif.setContentText(getString(R.string.update_context));
        notif.setContentTitle(getString(R.string.app_name));

        // The same id is used below to cancel this notification when the sync succeeds.
        mNotificationManager.notify(4516, notif.build());
        
        SyncContextTask syncContextTask = new SyncContextTask(getApplicationContext());

        try {
            String VALUE_INTENT_CONTEXT_SYNCING = "com.elvotia.pictbase.intent.CONTEXT_SYNCING";
            // A local broadcast tells in-process listeners that a context sync is starting before
            // perform runs.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VALUE_INTENT_CONTEXT_SYNCING));
            syncContextTask.perform();

            mNotificationManager.cancel(4516);
        } catch (ServiceException e) {
            // On failure the notification stays shown and the syncing flag is cleared so later
            // task imports are no longer blocked.
            DCExceptionManager.exception(e);
            BaseApplication.setSyncing(false);
        }
    }

    private void importTasksIfNeeded() {
        // Imports only when no sync is running and more than 60,000 ms have passed since the last
        // recorded import: with the last one at t=0, a message at t=30,000 is ignored and one at
        // t=61,000 triggers an import.
        if(!BaseApplication.isSyncing() && Settings.getInstance().getLastTaskNotification() + 1000 * 60 < System.currentTimeMillis()) {
            // Only if at least 1 min has passed since the last notification.
            Settings.getInstance().setLastTaskNotification(System.currentTimeMillis());
            ImportTasksIntentService.importTasks(this);
        }
    }
}
