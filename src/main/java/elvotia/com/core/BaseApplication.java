/*
 * Sets up crash reporting, records the installed version code, opens the user database at startup
 * and opens the app database on demand once the user is logged in. It also tracks background
 * tasks: startBackgroundTask shows a progress screen and broadcasts the task intent, and the
 * onTask* callbacks update one TaskInfo per task id in taskInfoMap. Each of those callbacks then
 * posts notification 55 and broadcasts the status under an action named after the task.
 * startTargetActivity later reopens the task's screen with the stored outcome, and invalidateTask
 * drops the entry and clears the notification. Static fields hold the instance, the account
 * strings, the migration flag and a syncing flag read through static accessors.
 */
package elvotia.com.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import elvotia.com.core.menu.DrawerMenuEntry;
import elvotia.com.core.receiver.PictBaseWakeFullReceiver;
import elvotia.com.core.service.exception.InvalidUserException;
import elvotia.com.core.service.exception.NoEffectException;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.service.exception.WSException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.ProgressTaskActivity;
import elvotia.com.core.ui.customization.UIManager;
import elvotia.com.core.util.DeviceHelper;
import elvotia.com.core.util.ExceptionHelper;
import elvotia.com.core.util.ExceptionMessageConverter;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaLogger;

import io.fabric.sdk.android.Fabric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class BaseApplication extends Application {

    /**
     * Set true by checkAppVersion only when the version code changed and a previous code was
     * stored; a fresh install has a stored 0, so it stays false.
     */
    protected static boolean isAMigrationVersion = false;
    private static String accountType;
    private static String authTokenTypeFullAccess;
    private static String authTokenTypeFullAccessLabel;
    private static boolean deviceHasTelephonyFeature = false;
    private static BaseApplication instance = null;
    /**
     * One entry per task id, created by onTaskStarted and removed by invalidateTask; every
     * callback does nothing for an id that has no entry.
     */
    private final Map<BgTasksService.TaskEnum, TaskInfo> taskInfoMap = new HashMap<>();
    protected final List<DrawerMenuEntry> nonCustomDrawerMenuEntries = new ArrayList<>();
    /**
     * Static and atomic, so any thread can flip or read the syncing flag through isSyncing and
     * setSyncing.
     */
    private static AtomicBoolean syncing = new AtomicBoolean(false);
    private SQLiteDatabase db = null;
    private SQLiteDatabase userDb = null;
    /**
     * Seeded in onCreate from NetworkHelper.isConnected and afterwards changed only through the
     * setter.
     */
    private boolean lastNetworkConnectionStatus = false;

    /**
     * VOID is what getTaskStatus reports for an unknown task and also what a cancelled task is set
     * to.
     */
    public enum TaskStatus {STARTED, ERROR, COMPLETED, CANCELING, VOID, COMPLETED_NO_EFFECT}

    /**
     * Also fills both auth token strings; until this runs, the three static getters return null.
     * The label reads the app_name resource, so it needs the application context to be ready.
     */
    public void setAccountType(String type) {
        accountType = type;
        authTokenTypeFullAccess = "Full access";
        authTokenTypeFullAccessLabel = "Full access to a " + getString(R.string.app_name) + " account";
    }

    public static String getAccountType() {
        return accountType;
    }

    public static String getAuthTokenTypeFullAccess() {
        return authTokenTypeFullAccess;
    }

    public static String getAuthTokenTypeFullAccessLabel() {
        return authTokenTypeFullAccessLabel;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        // The Crashlytics core is built explicitly enabled and registered with Fabric before the
        // other startup steps, so failures in those steps can be reported.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        // Set up Crashlytics
        Fabric.with(this, crashlyticsKit);

        // Published first so that code reached from the following startup steps can already use
        // getInstance.
        BaseApplication.setInstance(this);

        //Vector icons menu
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setLastNetworkConnectionStatus(NetworkHelper.isConnected(this));

        // Runs before any database is opened, so the migration flag and the stored versions are
        // current when the databases are prepared.
        checkAppVersion();

        // Only the user database is opened at startup; the app database waits for getDb or
        // uploadDocuments.
        initializeUserDb();
        initializeDrawerMenuEntries();

        // Runs on every start, so on such devices the admin password setting is re-enabled even if
        // it was changed.
        if (DeviceHelper.isFamoco()) {
            Settings.getInstance().setAdminPasswordEnabled(true);
        }
    }

    public void initializeDb(){
        // A failed open ends the process with code -111 only while logged in; when logged out it
        // goes on and keeps whatever getDB returns.
        if(!PictbaseDB.getInstance().open(this) && Settings.getInstance().isLogged()){
            ElvotiaLogger.log(Level.SEVERE, "Failed to open the app database !");
            Crashlytics.logException(new Exception("Failed to open the app database !"));
            System.exit(-111);
        }
        ElvotiaLogger.log(Level.INFO,"User database ready");
        db = PictbaseDB.getInstance().getDB();
    }

    public SQLiteDatabase getUserDb(){
        // Reopens when the handle was never set or has been closed, so callers get an open
        // database.
        if(userDb == null || !userDb.isOpen()){
            initializeUserDb();
        }
        return userDb;
    }

    public void initializeUserDb(){
        // Unlike the app database, a failure here ends the process whatever the login state.
        if(!PictbaseDB.getInstance().openUser(this)){
            ElvotiaLogger.log(Level.SEVERE, "Failed to open the user database !");
            Crashlytics.logException(new Exception("Failed to open the user database !"));
            System.exit(-111);
        }
        userDb = PictbaseDB.getInstance().getUserDB();
    }

    /**
     * Synchronized so concurrent callers do not open the app database twice; when logged out the
     * call does nothing.
     */
    public synchronized void uploadDocuments() {
        if (Settings.getInstance().isLogged()) {
            if (db == null || !db.isOpen()) {
                initializeDb();
            }

            // The database is opened before the "upload_documents" broadcast so the receiver's
            // work can use it.
            Intent intentWakeUpUploadDocuments = new Intent(this, PictBaseWakeFullReceiver.class);
            intentWakeUpUploadDocuments.setAction("upload_documents");
            sendBroadcast(intentWakeUpUploadDocuments);
        }
    }

    private void checkAppVersion() {
        Settings settings = Settings.getInstance();
        int previousVersion = settings.getCurrentVersion();
        int currentVersion;

        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            //si version actuelle différente de celle en base
            if (currentVersion != previousVersion) {
                // The old code is saved as the previous version before the current one is
                // overwritten.
                settings.updatePreviousVersion(previousVersion);
                settings.updateCurrentVersion(currentVersion);
                isAMigrationVersion = previousVersion != 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stored versions and the migration flag stay as they
            // were.
            Crashlytics.logException(e);
        }

        // Checked outside the try, so it is recorded even when the version lookup fails.
        deviceHasTelephonyFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void initializeDrawerMenuEntries() {
        // Only empties the list; getNonCustomDrawerMenuEntries does not read it.
        nonCustomDrawerMenuEntries.clear();
    }

    public TaskStatus getTaskStatus(BgTasksService.TaskEnum taskId) {
        TaskInfo taskInfo = taskInfoMap.get(taskId);
        return (taskInfo != null) ? taskInfo.status : TaskStatus.VOID;
    }

    public void cancelTask(BgTasksService.TaskEnum taskId) {
        TaskInfo taskInfo = taskInfoMap.get(taskId);
        if (taskInfo != null) {
            // Only marks the entry; no notification or broadcast is sent, and the running task has
            // to see the status itself.
            taskInfo.status = TaskStatus.CANCELING;
        }
    }

    public void invalidateTask(BgTasksService.TaskEnum taskId) {
        // Notification 55 is shared by all tasks, so this clears whatever task notification is
        // showing.
        taskInfoMap.remove(taskId);
        cancelNotification();
    }

    public void startBackgroundTask(Intent intent, String progressMessage) {
        // NEW_TASK is required to start an activity from the application context. The incoming
        // intent must carry a TaskEnum under "TASK_ID", and the progress screen starts before the
        // task intent is broadcast.
        Intent i = new Intent(BaseApplication.this, ProgressTaskActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BgTasksService.TaskEnum taskId = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        i.putExtra("TASK_ID", taskId);
        i.putExtra("TASK_CANCELLABLE", BgTasksService.isTaskCancellable(taskId));
        i.putExtra("PROGRESS_MESSAGE_KEY", progressMessage);
        startActivity(i);
        sendBroadcast(intent);
    }

    protected void onTaskStarted(BgTasksService.TaskEnum taskId, Class<?> activityClass, String message) {
        Log.i("BaseApplication", "onTaskStarted: "+taskId);
        // put replaces any earlier entry for the same id, resetting it to STARTED with no result,
        // code or error.
        taskInfoMap.put(taskId, new TaskInfo(activityClass, message));
    }

    protected void onTaskError(BgTasksService.TaskEnum taskId, Exception e) {
        Log.e("BaseApplication", "onTaskError: "+taskId+": error: "+ ExceptionHelper.getMessage(e));
        ElvotiaLogger.log(Level.INFO, "OnTaskError Exception : "+ e.getClass());

        TaskInfo taskInfo = taskInfoMap.get(taskId);

        if (taskInfo != null) {
            taskInfo.status = TaskStatus.ERROR;
            // The readable message is kept for every exception type; the code below is set only
            // for the three recognised cases and stays null otherwise.
            taskInfo.errorMessage = ExceptionMessageConverter.getHumanReadableMessage(this, e);
            if(e instanceof NoEffectException){
                taskInfo.errorCode = ((NoEffectException)e).getErrorCode();
            }else if(e instanceof InvalidUserException){
                taskInfo.errorCode = ((InvalidUserException)e).getErrorCode();
                ElvotiaLogger.log(Level.INFO, "OnTaskError InvalidUser : "+taskInfo.errorCode);
            }else if(e instanceof ServiceException && e.getCause() instanceof WSException){
                taskInfo.errorCode = ((WSException) e.getCause()).getErrorCode();
            }
            showTaskNotification(taskInfo, taskId);
            broadcastTaskStatus(taskInfo, taskId);
        }
    }

    protected void onTaskCompleted(BgTasksService.TaskEnum taskId, String message, Serializable result) {
        Log.i("BaseApplication", "onTaskCompleted: "+taskId);
        TaskInfo taskInfo = taskInfoMap.get(taskId);
        if (taskInfo != null) {
            taskInfo.status = TaskStatus.COMPLETED;
            taskInfo.message = message;
            taskInfo.result = result;
            showTaskNotification(taskInfo, taskId);
            broadcastTaskStatus(taskInfo, taskId);
        }
    }

    protected void onTaskCompletedWithoutEffect(BgTasksService.TaskEnum taskId, String message, Serializable result) {
        Log.i("BaseApplication", "onTaskCompletedWithoutEffect: "+taskId);
        TaskInfo taskInfo = taskInfoMap.get(taskId);
        if (taskInfo != null) {
            // Kept apart from COMPLETED so receivers can tell a finished task that changed
            // nothing.
            taskInfo.status = TaskStatus.COMPLETED_NO_EFFECT;
            taskInfo.message = message;
            taskInfo.result = result;
            showTaskNotification(taskInfo, taskId);
            broadcastTaskStatus(taskInfo, taskId);
        }
    }

    protected void onTaskCancelled(BgTasksService.TaskEnum taskId, Serializable result) {
        Log.i("BaseApplication", "onTaskCancelled: "+taskId);
        TaskInfo taskInfo = taskInfoMap.get(taskId);
        if (taskInfo != null) {
            // The entry stays, so getTaskStatus reports VOID while startTargetActivity can still
            // deliver the partial result.
            taskInfo.status = TaskStatus.VOID;
            taskInfo.result = result;

            showTaskNotification(taskInfo, taskId);
            broadcastTaskStatus(taskInfo, taskId);
        }
    }

    private void cancelNotification() {
        getNotificationManager().cancel(55);
    }

    private void showTaskNotification(TaskInfo taskInfo, BgTasksService.TaskEnum taskId) {
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification rewrites the extras
        // of the previous pending intent. Together with the fixed id 55, the latest task's outcome
        // always replaces the earlier one.
        Intent intent = new Intent(this, taskInfo.activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TASK_ID", taskId);
        intent.putExtra("TASK_STATUS", taskInfo.status);
        intent.putExtra("TASK_RESULT", taskInfo.result);
        intent.putExtra("TASK_ERROR_CODE", taskInfo.errorCode);
        intent.putExtra("TASK_ERROR_MSG", taskInfo.errorMessage);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        notification = new NotificationCompat.Builder(this).setContentText(
                getString(R.string.bg_task_completed_action_msg))
                .setSmallIcon(PictBaseApplication.getInstance().getNotificationIcon())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.bg_task_completed_msg))
                .setOnlyAlertOnce(true)
                .setTicker(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .build();

        // The notification is built every time but posted only when PictBaseApplication allows
        // display.
        if (PictBaseApplication.getInstance().isDisplayNotification()) {
            getNotificationManager().notify(55, notification);
        }
    }

    private void broadcastTaskStatus(TaskInfo taskInfo, BgTasksService.TaskEnum taskId) {
        // Receivers listen for an action string equal to the task constant's name; the broadcast
        // also carries the activity class.
        Intent notification = new Intent(taskId.name());
        notification.putExtra("ACTIVITY_CLASS", taskInfo.activityClass);
        notification.putExtra("TASK_ID", taskId);
        notification.putExtra("TASK_STATUS", taskInfo.status);
        notification.putExtra("TASK_RESULT", taskInfo.result);
        notification.putExtra("TASK_ERROR_CODE", taskInfo.errorCode);
        notification.putExtra("TASK_ERROR_MSG", taskInfo.errorMessage);
        sendBroadcast(notification);
    }

    public boolean startTargetActivity(Activity activity, BgTasksService.TaskEnum taskId) {
        TaskInfo taskInfo = taskInfoMap.get(taskId);
        // A screen is opened only for a finished task. The method returns false only when the
        // stored class is not an Activity, and true when nothing was started because there is no
        // entry or the task is still running.
        if ((taskInfo != null) && (taskInfo.status != TaskStatus.STARTED) && (taskInfo.status != TaskStatus.CANCELING)) {

            if (!Activity.class.isAssignableFrom(taskInfo.activityClass)) {
                return false;   // Activity is not supported
            }
            Intent i = new Intent(BaseApplication.this, taskInfo.activityClass);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TASK_ID", taskId);
            i.putExtra("TASK_STATUS", taskInfo.status);
            i.putExtra("TASK_RESULT", taskInfo.result);
            i.putExtra("TASK_ERROR_CODE", taskInfo.errorCode);
            i.putExtra("TASK_ERROR_MSG", taskInfo.errorMessage);
            // Unlike the notification intent, this one also passes the task message.
            i.putExtra("TASK_MESSAGE", taskInfo.message);

            activity.startActivity(i);
        }

        return true;
    }

    @Override
    public void onTerminate() {
        // Only the app database is closed here; the user database handle is left as it is.
        if (db != null) {
            db.close();
        }
        super.onTerminate();
    }

    public List<DrawerMenuEntry> getNonCustomDrawerMenuEntries() {
        // Builds the menu from UIManager instead of returning nonCustomDrawerMenuEntries.
        return UIManager.getInstance().getMenu(this);
    }

    public static boolean isAMigrationVersion() {
        return isAMigrationVersion;
    }

    /**
     * Overrides the value worked out by checkAppVersion.
     */
    public static void setIsAMigrationVersion(boolean isAMigrationVersion) {
        BaseApplication.isAMigrationVersion = isAMigrationVersion;
    }

    public static boolean isDeviceHasTelephonyFeature() {
        return deviceHasTelephonyFeature;
    }

    /**
     * Overrides the telephony check made at startup.
     */
    public static void setDeviceHasTelephonyFeature(boolean deviceHasTelephonyFeature) {
        BaseApplication.deviceHasTelephonyFeature = deviceHasTelephonyFeature;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //Contains information relative to each background task
    private class TaskInfo {
        /**
         * Raw class of the screen to reopen; startTargetActivity checks it is an Activity before
         * use.
         */
        private final Class activityClass;
        /**
         * Every new entry starts as STARTED, which keeps startTargetActivity from opening the
         * screen.
         */
        private TaskStatus status = TaskStatus.STARTED;
        private String message;
        private Serializable result;
        private String errorCode;
        private String errorMessage;

        private TaskInfo(Class activityClass, String message) {
            this.activityClass = activityClass;
            this.message = message;
            this.result = null;
        }
    }

    public boolean getLastNetworkConnectionStatus() {
        return lastNetworkConnectionStatus;
    }

    public void setLastNetworkConnectionStatus(boolean lastNetworkConnectionStatus) {
        this.lastNetworkConnectionStatus = lastNetworkConnectionStatus;
    }

    public SQLiteDatabase getDb() {
        // The two checks never both hold: the first reopens a missing handle and the second a
        // closed one, both only while logged in. When logged out the field is returned as is,
        // possibly null or closed.
        if(db == null && Settings.getInstance().isLogged()){
            initializeDb();
        }
        if(db != null && !db.isOpen() && Settings.getInstance().isLogged()){
            initializeDb();
        }
        return db;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static void setInstance(BaseApplication instance) {
        BaseApplication.instance = instance;
    }

    public static boolean isSyncing() {
        return syncing.get();
    }

    public static void setSyncing(boolean syncing) {
        BaseApplication.syncing.set(syncing);
    }
}
