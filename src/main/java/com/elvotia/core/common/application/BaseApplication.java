package com.elvotia.core.common.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.air.api.ElvotiaApiInterface;
import com.elvotia.air.api.analytics.DAAResponse;
import com.elvotia.air.api.models.DAAToken;
import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.R;
import com.elvotia.core.api.exception.InvalidUserException;
import com.elvotia.core.common.BackgroundUploaderService;
import com.elvotia.core.common.BgTasksService.TaskEnum;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.receivers.NetworkChangeReceiver;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.menu.DrawerMenuEntry;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.ProgressTaskActivity;
import com.elvotia.core.data.UserDatabaseHelper;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.data.preferences.StorageUnit;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.services.DCAnalyticsManager;
import com.elvotia.core.services.DCDownloadManager;
import com.elvotia.core.services.DCNotificationManager;
import com.elvotia.core.services.DCSentryManager;
import com.elvotia.core.services.Migrations;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.DCRepresentation;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import io.fabric.sdk.android.Fabric;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.sentry.event.Breadcrumb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * # BaseApplication
 *
 * This is the base application class that should be launched at start up.
 * All the initialisations are done in the onCreate.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks, ElvotiaApiInterface {
    /**
     * ## TaskStatus
     * <p>
     * The enum of different Task status
     */
    public enum TaskStatus {
        /**
         * startTargetActivity treats STARTED and CANCELING as not finished. Only COMPLETED and
         * ERROR open the target activity.
         */
        STARTED, ERROR, COMPLETED, CANCELING
    }

    /**
     * Set at the start of onCreate; getInstance returns null before that.
     */
    private static BaseApplication instance;
    private static String accountType;
    private static String authTokenTypeFullAccess;
    private static String authTokenTypeFullAccessLabel;
    /**
     * Atomic, so the static accessors read and write the flag without extra locking.
     */
    private static AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * While false, the Timber tree passes only warnings and errors. setLogLevelToVerbose sets it
     * to true, and its timer or unsetLogLevelToVerbose resets it.
     */
    private static volatile boolean logLevelVerbose = false;

    /**
     * Built for the connected user and kept until another user connects.
     */
    private StorageUnit userStorageUnit;
    private Object userStorageUnitUser;

    // Receiver filtering the network changed event
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * ## TaskState
     * <p>
     * Class containing the task state and data
     */
    @SuppressWarnings("rawtypes")
    private class TaskState {

        /**
         * Raw type. startTargetActivity checks that it is an Activity before starting it.
         */
        private final Class activityClass;
        private String message;
        private Serializable result;
        private TaskStatus status = TaskStatus.STARTED;
        private String errorCode;
        private String errorMessage;

        /**
         * Each new state starts as STARTED, with no result, error code or error message.
         */
        TaskState(Class activityClass, String message) {
            super();
            this.activityClass = activityClass;
            this.message = message;
            this.result = null;
        }
    }

    public static String getAccountType() {
        return accountType;
    }

    /**
     * Return the property {@link BaseApplication#authTokenTypeFullAccess}
     *
     * @return The property
     */
    public static String getAuthTokenTypeFullAccess() {
        return authTokenTypeFullAccess;
    }

    /**
     * Return the property {@link BaseApplication#authTokenTypeFullAccessLabel}
     *
     * @return The property
     */
    public static String getAuthTokenTypeFullAccessLabel() {
        return authTokenTypeFullAccessLabel;
    }

    /**
     * Return the singleton {@link BaseApplication#instance}
     *
     * @return The singleton
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Return the property {@link BaseApplication#syncing}
     *
     * @return The property
     */
    public static boolean isSyncing() {
        return syncing.get();
    }

    /**
     * Set the property {@link BaseApplication#syncing} to the value given in
     * parameter
     *
     * @param value The new value
     */
    public static void setSyncing(boolean value) {
        syncing.set(value);
    }

    /**
     * ### internal {@link BaseApplication#foregroundActivity}
     * <p>
     * foreground activity displayed
     */
    private Activity foregroundActivity = null;

    /**
     * ### internal {@link BaseApplication#taskStates} : {@link HashMap}<{@link TaskEnum}, {@link TaskState}>
     * <p>
     * List of different task states
     */
    @SuppressWarnings("rawtypes")
    private final Map<TaskEnum, TaskState> taskStates = new HashMap<>();

    protected final List<DrawerMenuEntry> nonCustomDrawerMenuEntries = new ArrayList<>();

    /**
     * ### internal
     * {@link BaseApplication#db}
     * <p>
     * Database attribute to store the SQLiteDatabase
     */
    private SQLiteDatabase db = null;

    /**
     * ### internal
     * {@link BaseApplication#userDb}
     * <p>
     * Data base attribute to store the SQLiteDatabase
     */
    private SQLiteDatabase userDb = null;

    /**
     * ## internal
     * {@link BaseApplication#isAMigrationVersion}
     * <p>
     * This boolean is used to log data concerning an update migration
     */
    protected boolean isAMigrationVersion = false;

    /**
     * ## internal
     * {@link BaseApplication#hasTelephonyFeature}
     * <p>
     * This boolean is used to know if the phone has a telephony feature
     */
    private boolean hasTelephonyFeature = false;

    /**
     * ## internal
     * {@link BaseApplication#disposables}
     * <p>
     * The list of rx based disposables not to forget
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void plantTimberTree() {
        Timber.plant(new Timber.Tree() {
            @Override
            protected boolean isLoggable(String tag, int priority) {
                // Errors and warnings always pass; every other priority passes only while verbose
                // logging is on.
                return logLevelVerbose || priority == Log.ERROR || priority == Log.WARN;
            }

            @Override
            protected void log(int priority, String tag, @NotNull String message, Throwable t) {
                if (!isLoggable(tag, priority)) {
                    return;
                }

                // With a throwable, the exception itself goes to Sentry and Crashlytics. Without
                // one, only the message is recorded.
                if (t != null) {
                    DCSentryManager.INSTANCE.capture(message, priority, t, null);
                    Crashlytics.logException(t);
                } else {
                    DCSentryManager.INSTANCE.capture(message, priority);
                    Crashlytics.log(priority, tag, message);
                }
            }
        });
    }

    /**
     * Check the App version.
     */
    private void checkAppVersion() {
        Settings settings = Settings.getInstance();
        // A stored version of 0 is treated as a first install. For example, 0 → 42 leaves
        // isAMigrationVersion false, while 41 → 42 sets it to true.
        int previousVersion = settings.getCurrentVersion();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;
            if (currentVersion != previousVersion) {
                // Both versions are stored at once. A later launch with the same versionCode skips
                // this block and leaves isAMigrationVersion at false.
                settings.updatePreviousVersion(previousVersion);
                settings.updateCurrentVersion(currentVersion);
                isAMigrationVersion = previousVersion != 0;
                if (isAMigrationVersion) {
                    ElvotiaAirEvents.INSTANCE.log("APP_UPDATE", previousVersion + " => " + currentVersion);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the stored versions and
            // isAMigrationVersion are left unchanged.
            Crashlytics.logException(e);
        }

        // Checked even when the version lookup fails.
        hasTelephonyFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * This function broadcast the task event to the BaseApplication. This enable
     * tasks running only to be listened by any activity currently
     * running
     *
     * @param ts              the current task status on a specified task
     * @param taskIdentifier, the task identifier running
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void broadcastTaskState(TaskState ts, TaskEnum taskIdentifier) {
        // The action is the task's enum name, so a receiver can filter on a single task.
        Intent intent = new Intent(taskIdentifier.name());
        // This intent is used to restart an activity
        intent.putExtra("ACTIVITY_CLASS", ts.activityClass);
        intent.putExtra("TASK_ID", taskIdentifier);
        intent.putExtra("TASK_STATUS", ts.status);
        // The result is null until onTaskCompleted sets it.
        intent.putExtra("TASK_RESULT", ts.result);
        intent.putExtra("TASK_ERROR_CODE", ts.errorCode);
        intent.putExtra("TASK_ERROR_MSG", ts.errorMessage);
        sendBroadcast(intent);
    }

    /**
     * This function process and log the API response
     */
    private void recordApiResponse(DAAResponse response) {
        String log = response.getRequest().getUrl();
        Breadcrumb.Level level = Breadcrumb.Level.INFO;
        String eventName = "API_CALL";

        // Any code other than 200, including other 2xx codes, is logged as an API error with the
        // full response text instead of the URL.
        if (response.getCode() != 200) {
            level = Breadcrumb.Level.WARNING;
            eventName = "API_ERROR";
            log = response.toString();
        }
        DCAnalyticsManager.INSTANCE.recordBreadcrumb(log, DCAnalyticsManager.BreadcrumbCategory.HTTP, level);
        ElvotiaAirEvents.INSTANCE.log(eventName, log);
    }

    /**
     * Tells if there is an activity in foreground.
     *
     * @return the result of the request.
     */
    public boolean appIsInForeground() {
        // Any pause clears foregroundActivity. Between a pause and the next resume, no activity
        // counts as in the foreground.
        return foregroundActivity != null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes from secondary dex files
        // can load during startup.
        MultiDex.install(this);
    }

    /**
     * Cancel a background task.
     *
     * @param taskIdentifier the identifier of the task.
     */
    public void cancelTask(TaskEnum taskIdentifier) {
        // Unknown or invalidated tasks are ignored. CANCELING only changes the state; it also
        // keeps startTargetActivity from opening the target.
        TaskState taskState = taskStates.get(taskIdentifier);
        if (taskState != null) {
            taskState.status = TaskStatus.CANCELING;
        }
    }

    /**
     * Get the app database, initialize it if it has not be created
     * before.
     *
     * @return the app database.
     */
    public SQLiteDatabase getDb() {
        // The app database is only opened for a logged-in user. Otherwise null, or a closed
        // handle, can be returned.
        if (db == null && Settings.getInstance().isLogged()) {
            initializeDb();
        }
        if (db != null && !db.isOpen() && Settings.getInstance().isLogged()) {
            initializeDb();
        }
        return db;
    }

    /**
     * Get the foreground activity.
     *
     * @return the result of the request.
     */
    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * Get the user database, initialize it if it has not be created
     * before.
     *
     * @return the user database.
     */
    public SQLiteDatabase getUserDb() {
        // The user database is opened whether or not a user is logged in. It is still null if the
        // first open fails.
        if (userDb == null || !userDb.isOpen()) {
            initializeUserDb();
        }
        return userDb;
    }

    public StorageUnit getUserStorageUnit() {
        Object connectedUser = Settings.getInstance().getConnectedUser();
        if (userStorageUnit != null && connectedUser != null && !connectedUser.equals(userStorageUnitUser)) {
            userStorageUnit = null;
        }
        if (userStorageUnit == null) {
            // Returns null when the connected user has no local record. Nothing is cached in that
            // case, so the next call tries again.
            LocalUser currentUser = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
            if (currentUser == null) return null;

            userStorageUnit = new StorageUnit(this);
            userStorageUnit.use(currentUser.getDbId());
            userStorageUnitUser = connectedUser;
        }
        return userStorageUnit;
    }

    /**
     * Initialize the application database.
     */
    public void initializeDb() {
        PictbaseDB dbHelper = PictbaseDB.getInstance();
        // If opening fails while logged out, db is still taken from the helper. Only a failure
        // while logged in returns early and keeps the previous db.
        if (!dbHelper.open(this)) {
            if (Settings.getInstance().isLogged()) {
                Timber.e(new Exception("Failed to open the app database !"));
                return;
            }
        }
        db = dbHelper.getDB();
    }

    /**
     * Initialize the navigation drawer menu entries.
     */
    public void initializeDrawerMenuEntries() {
        // Only clears the list; no entries are added here.
        nonCustomDrawerMenuEntries.clear();
    }

    /**
     * Initialize the user database.
     */
    public void initializeUserDb() {
        PictbaseDB dbHelper = PictbaseDB.getInstance();
        // On failure userDb keeps its previous value, which may be null.
        if (!dbHelper.openUser(this)) {
            Timber.e(new Exception("Failed to open the user database !"));
            return;
        }
        userDb = dbHelper.getUserDB();
    }

    /**
     * Invalidate a background task.
     *
     * @param taskIdentifier the identifier of the task.
     */
    @SuppressWarnings("rawtypes")
    public void invalidateTask(TaskEnum taskIdentifier) {
        // Once removed, later completion or error calls for this task find no state and broadcast
        // nothing.
        taskStates.remove(taskIdentifier);

        // Cancel the notification
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with the fixed id 55. It only has an effect if the task
        // notification was posted with that same id.
        mNotificationManager.cancel(55);
    }

    /**
     * Tell if the app has been updated since its last launch.
     *
     * @return true if the app has been updated.
     */
    public boolean isAMigrationVersion() {
        return isAMigrationVersion;
    }

    /**
     * Know if the device has a telephony feature.
     *
     * @return true if the device has a telephony feature.
     */
    public boolean isDeviceHasTelephonyFeature() {
        return hasTelephonyFeature;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause; the next resumed activity sets it again.
        foregroundActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivity = activity;
        ElvotiaAirEvents.INSTANCE.log("NAVIGATION", "Resumed " + activity.getClass().getSimpleName());
        DCAnalyticsManager.INSTANCE.recordBreadcrumb("Resumed " + activity.getClass().getSimpleName(),
                DCAnalyticsManager.BreadcrumbCategory.NAVIGATION, Breadcrumb.Level.INFO);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so everything started below can already reach the application through
        // getInstance.
        instance = this;

        // track the foreground activity
        registerActivityLifecycleCallbacks(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Planted before the other initialisations, so their log calls go through the verbosity
        // filter.
        plantTimberTree();

        // Must run before any ThreeTen date or time class is used.
        AndroidThreeTen.init(this);

        KoinJavaUtils.initKoin(this);

        ElvotiaLogger.initElvotiaLogger();

        DCNotificationManager.init(this);

        // init sentry
        DCSentryManager.INSTANCE.init(this);

        // init logger
        ElvotiaAirEvents.INSTANCE.init(this);

        // Download Manager
        DCDownloadManager.INSTANCE.create(this);

        CustomActions.setHomeClass(DCHomeActivity.class);

        Iconify.with(new FontAwesomeModule())
                .with(new MaterialModule());

        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build());

        // Runs before Migrations, so the stored previous and current versions are already updated
        // when the migrations run.
        checkAppVersion();

        // The user database is opened before the migrations and before the connected account is
        // read.
        initializeUserDb();

        // Apply data migration
        Migrations.INSTANCE.run();

        // Initialize the drawer menu entries
        initializeDrawerMenuEntries();

        // Get connected user
        Account account = UserDatabaseHelper.getConnectedAccount(this);
        // With no connected account, no credentials are set, and the API is initialised with the
        // stored token only.
        if (account != null) {
            // Load API
            AccountManager accountManager = AccountManager.get(this);
            String pwd = accountManager.getPassword(account);
            ElvotiaApi.INSTANCE.setCredentials(account.name, pwd);
        }

        BaseApplication app = this;
        // Each analytics response becomes a breadcrumb and an event off the main thread. The
        // subscription is kept in disposables so onTerminate can dispose of it.
        Disposable d = ElvotiaApi.INSTANCE.init(this, Settings.getInstance().getPlatformURL(), DAConstants.USER_AGENT, ApiDataRepository.INSTANCE.getToken(), false, true)
                .getAnalytics()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(app::recordApiResponse, Timber::e);
        disposables.add(d);

        // Listen to the network changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // Registered for the application's whole lifetime; unregistered in onTerminate.
        registerReceiver(networkChangeReceiver, filter);
    }

    /**
     * This function be called when a task is completed nonetheless if a valid
     * context is available or not
     *
     * @param taskIdentifier The task identifier
     * @param message        The message task completed
     * @param taskResult     The result
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onTaskCompleted(TaskEnum taskIdentifier, String message, Serializable taskResult) {
        Timber.i("onTaskCompleted: %s", taskIdentifier.name());
        TaskState taskState = taskStates.get(taskIdentifier);
        // Calls for tasks that were never started, or were already invalidated, produce no
        // broadcast.
        if (taskState != null) {
            taskState.status = TaskStatus.COMPLETED;
            taskState.message = message;
            taskState.result = taskResult;
            broadcastTaskState(taskState, taskIdentifier);
        }
    }

    /**
     * This function be called when a task is on error nonetheless if a valid
     * context is available or not
     *
     * @param taskIdentifier The task identifier
     * @param e              The exception
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onTaskError(TaskEnum taskIdentifier, Exception e) {
        Timber.e(e, "onTaskError: %s", taskIdentifier.name());
        ElvotiaLogger.log(Level.INFO, "OnTaskError Exception : " + e.getClass());

        TaskState taskState = taskStates.get(taskIdentifier);
        if (taskState != null) {
            taskState.status = TaskStatus.ERROR;
            taskState.errorMessage = e.getLocalizedMessage();

            // Only an InvalidUserException supplies an error code. For other exceptions, errorCode
            // keeps its previous value, which is null for a fresh state.
            if (e instanceof InvalidUserException) {
                taskState.errorCode = ((InvalidUserException) e).getErrorCode();
                Timber.i("OnTaskError InvalidUser: %s", taskState.errorCode);
            }

            broadcastTaskState(taskState, taskIdentifier);
        }
    }

    /**
     * This function be called when a task is being started
     *
     * @param taskIdentifier The task identifier
     * @param activityClass  The activity class to start once the task is done
     * @param message        The task message
     */
    @SuppressWarnings("rawtypes")
    public void onTaskStarted(TaskEnum taskIdentifier, Class<?> activityClass, String message) {
        Timber.i("onTaskStarted: %s", taskIdentifier.name());
        // Starting the same task again replaces its previous state, dropping any earlier result or
        // error.
        taskStates.put(taskIdentifier, new TaskState(activityClass, message));
    }

    /**
     * Android calls onTerminate only in emulated processes, never on production devices, so this
     * cleanup does not run there.
     */
    @Override
    public void onTerminate() {
        // Close the db (never opened while no user is logged in)
        if (db != null) {
            db.close();
        }
        DCDownloadManager.INSTANCE.terminate(this);
        disposables.dispose();
        unregisterReceiver(networkChangeReceiver);
        DCRepresentation.close();
        super.onTerminate();
    }

    @Override
    public void onTokenRefresh(@NonNull DAAToken daaToken) {
        // The refreshed token is stored, so the next API init in onCreate starts with it.
        ApiDataRepository.INSTANCE.setToken(daaToken);
    }

    /**
     * @param accountType the accountType to set
     */
    public void setAccountType(String accountType) {
        BaseApplication.accountType = accountType;

        // The token type and its label are set together with the account type. The label embeds
        // the localised app name.
        BaseApplication.authTokenTypeFullAccess = "Full access";
        BaseApplication.authTokenTypeFullAccessLabel = "Full access to a " + getString(R.string.app_name) + " account";
    }

    /**
     * Set whether the app has been updated since its last launch.
     *
     * @param isAMigrationVersion true if the app has been updated.
     */
    public void setIsAMigrationVersion(boolean isAMigrationVersion) {
        this.isAMigrationVersion = isAMigrationVersion;
    }

    public void setLogLevelToVerbose(int delay) {
        // Each call gets its own single-thread scheduler. shutdown still lets the delayed reset
        // run, because an executor runs tasks that are already scheduled after shutdown.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // For example, a delay of 60 turns verbose logging off 60 seconds later. A timer from an
        // earlier call can switch it off sooner.
        scheduler.schedule((Runnable) () -> logLevelVerbose = false, delay, TimeUnit.SECONDS);
        // No more scheduling
        scheduler.shutdown();
        // start debug mode at runtime
        logLevelVerbose = true;
    }

    /**
     * Start a background task.
     *
     * @param taskIntent the intent of the service.
     * @param message    the progress message key.
     */
    public void startBackgroundTask(Intent taskIntent, String message) {
        // Before launching any background task, an intermediary
        // progress activity is shown on screen
        Intent progressIntent = new Intent(this, ProgressTaskActivity.class);
        // NEW_TASK is required because the application context, not an activity, starts the
        // progress screen.
        progressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The progress screen gets the same TASK_ID as the task, so it follows that task's state.
        progressIntent.putExtra("TASK_ID", (TaskEnum) taskIntent.getSerializableExtra("TASK_ID"));
        // This intent is used to set the progress task activity dialog message
        progressIntent.putExtra("PROGRESS_MESSAGE_KEY", message);
        // The progress screen is started before the task broadcast is sent.
        startActivity(progressIntent);
        // Finally sent the background task
        sendBroadcast(taskIntent);
    }

    /**
     * Start target activity using a task identifier, if the task is finished.
     *
     * @param activity       the activity that should start the target activity.
     * @param taskIdentifier the task identifier.
     * @return false if the target class of the finished task is not an activity, true otherwise.
     */
    @SuppressWarnings("unchecked")
    public boolean startTargetActivity(Activity activity, TaskEnum taskIdentifier) {
        TaskState taskState = taskStates.get(taskIdentifier);
        // Only COMPLETED or ERROR tasks start the target. Unknown or running tasks still return
        // true without starting anything.
        if (taskState != null
                && taskState.status != TaskStatus.STARTED
                && taskState.status != TaskStatus.CANCELING) {
            if (!Activity.class.isAssignableFrom(taskState.activityClass)) {
                return false;
            }

            Intent activityIntent = new Intent(this, taskState.activityClass);
            // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already on the back stack
            // and removes the activities above it.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityIntent.putExtra("TASK_ID", taskIdentifier);
            activityIntent.putExtra("TASK_STATUS", taskState.status);
            activityIntent.putExtra("TASK_RESULT", taskState.result);
            activityIntent.putExtra("TASK_ERROR_CODE", taskState.errorCode);
            activityIntent.putExtra("TASK_ERROR_MSG", taskState.errorMessage);
            activityIntent.putExtra("TASK_MESSAGE", taskState.message);
            activity.startActivity(activityIntent);
        }
        return true;
    }

    public void unsetLogLevelToVerbose() {
        logLevelVerbose = false;
    }

    /**
     * Upload the locally stored documents to the platform.
     */
    public synchronized void uploadDocuments() {
        // Synchronized on the application, so concurrent calls do not open the database twice.
        // Nothing happens while logged out.
        if (Settings.getInstance().isLogged()) {
            // Open the database if needed
            if (db == null || !db.isOpen()) {
                // The app database is opened before the upload service starts.
                initializeDb();
            }

            try {
                startService(new Intent(BaseApplication.this, BackgroundUploaderService.class));

            } catch (Exception e) {
                // A failure to start the service is only logged at debug level.
                Timber.d(e.getMessage());
            }
        }
    }
}
