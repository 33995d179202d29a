/*
 * Drives DAFirebaseService under Robolectric the way the push host would, by handing intents to
 * handleIntent, against a logged-in app backed by a fake server. Data events for the connected
 * user queue WorkManager jobs after a delay, so most tests advance the main looper until the job
 * is queued, wait for its final state, and then check the local database, the server's lists read
 * by reflection, or the posted notification. The notification and debug events are checked as soon
 * as handleIntent returns.
 */
package com.elvotia.air;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.State;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.api.worker.FCMContextChangedWorker;
import com.elvotia.core.api.worker.FCMSubmissionAssignedWorker;
import com.elvotia.core.api.worker.FCMTasksChangedWorker;
import com.elvotia.core.api.worker.FCMTokenSendWorker;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.data.DeviceDataRepository;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.tasks.MyTasksActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push token registration, push data events, notification message and remote debug. */
@RunWith(RobolectricTestRunner.class)
public class DAFirebaseServiceTest {

    /**
     * The fake server knows this submission; tests delete its local copy first, so only a push job
     * can bring it back.
     */
    private static final String OTHER_SUBMISSION = "7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02";
    private static final String ASSIGNED = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01"; // seed: assigned to the user, task-2's submission

    private final Application app = RuntimeEnvironment.getApplication();
    private LoggedInApp loggedIn;

    @Before
    public void setUp() throws Exception {
        LoggedInApp.onlineWithWorkManager();
        // The token test expects this value as the id of the registered push key.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        loggedIn = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        // Each test starts its own logged-in app, and it is stopped here.
        loggedIn.stop();
    }

    /** A new token is stored and FCMTokenSendWorker registers it on the server. */
    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-42");
        Robolectric.setupService(DAFirebaseService.class).handleIntent(intent);

        assertEquals("token-42", DeviceDataRepository.INSTANCE.getFirebaseToken());
        // The token worker is only queued; run waits until WorkManager has finished it, so the
        // server list is read afterwards.
        assertEquals(State.SUCCEEDED, run(waitForQueued(FCMTokenSendWorker.class)));
        List<Map<String, Object>> keys = serverData("pushKeys");
        // A single entry shows the token was registered once.
        assertEquals(1, keys.size());
        assertEquals("token-42", keys.get(0).get("key"));
        assertEquals("device-1", keys.get(0).get("id"));
        // The entry itself is the failure message, so a mismatch shows the whole row.
        assertTrue(String.valueOf(keys.get(0)), String.valueOf(keys.get(0).get("app_version")).startsWith("A1-"));
    }

    /**
     * The README example: the push host hands a data message to DAFirebaseService as an Intent;
     * "tasks_changed" queues FCMTasksChangedWorker, which fetches the tasks and notifies. Task-2's re-imported
     * submission stays assigned to the user.
     */
    @Test
    public void tasksChangedFetchesTheNewTask() throws Exception {
        // The new task copies the first seeded task, so it carries the same fields, and only its
        // id changes.
        Map<String, Object> task = new LinkedHashMap<>(serverData("tasks").get(0));
        task.put("id", "task-4");
        // serverData returns the server's own list, so adding to it changes what later task
        // requests return.
        serverData("tasks").add(task);
        // Counted before the push, so the check below expects exactly one more task.
        int before = TaskDAO.getInstance().getAllTasks().size();
        assertTrue(DocumentDAO.getInstance().isAssignedToMe(ASSIGNED));

        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("event", "tasks_changed")
                .putExtra("vertical", "field")
                .putExtra("base_url", loggedIn.server().url())
                .putExtra("user_email", LoggedInApp.EMAIL);
        Robolectric.setupService(DAFirebaseService.class).handleIntent(message);

        assertEquals(State.SUCCEEDED, run(waitForQueued(FCMTasksChangedWorker.class)));
        assertEquals(before + 1, TaskDAO.getInstance().getAllTasks().size());
        assertTrue(DocumentDAO.getInstance().isAssignedToMe(ASSIGNED));
        // The tap intent of the notification posted under id 46 is a stack: home first, then the
        // task list.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(46);
        List<Intent> opens = shadowOf(notification.contentIntent).getSavedIntents() != null
                ? java.util.Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents()) : null;
        assertEquals(DCHomeActivity.class.getName(), opens.get(0).getComponent().getClassName());
        assertEquals(MyTasksActivity.class.getName(), opens.get(1).getComponent().getClassName());
    }

    /** The broadcast sync stores OTHER_SUBMISSION as a reference: the push jobs below fetch it again. */
    private static void forgetLocalCopy() {
        // getId throws on null, so the sync must already have stored this submission.
        DocumentDAO.getInstance().delete(DocumentDAO.getInstance().findByUuid(OTHER_SUBMISSION).getId());
        assertNull(DocumentDAO.getInstance().findByUuid(OTHER_SUBMISSION));
    }

    /** "submission_assigned" imports the submission newly assigned to the user. */
    @Test
    public void submissionAssignedImportsTheSubmission() throws Exception {
        // The map is the server's own record, so these puts change what it serves: the submission
        // is assigned to the first server user, and its updated_at, in seconds, lies ten seconds
        // ahead of the clock.
        Map<String, Object> submission = serverSubmission(OTHER_SUBMISSION);
        submission.put("assigned_user", serverData("users").get(0));
        submission.put("updated_at", System.currentTimeMillis() / 1000 + 10);
        forgetLocalCopy();

        // Extras follow the event name as key/value pairs.
        deliver("submission_assigned", "submission_id", OTHER_SUBMISSION, "updated_at", "1");

        assertEquals(State.SUCCEEDED, run(waitForQueued(FCMSubmissionAssignedWorker.class)));
        assertNotNull(DocumentDAO.getInstance().findByUuid(OTHER_SUBMISSION));
        // The syncing flag must be back to false once the job is over.
        assertFalse(BaseApplication.isSyncing());
    }

    /** "context_changed" refreshes the context: a submission the user now follows is imported. */
    @Test
    public void contextChangedImportsAFollowedSubmission() throws Exception {
        long now = System.currentTimeMillis() / 1000 + 10;
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("submission_id", OTHER_SUBMISSION);
        context.put("_user_id", 1L);
        context.put("created_at", now);
        context.put("updated_at", now);
        context.put("deleted_at", null);
        // The context uses the server's field names and goes into its live list.
        serverData("contexts").add(context);
        // With no local copy, UserContextSaver.apply takes its import branch for this context,
        // whatever the dates.
        forgetLocalCopy();

        deliver("context_changed");

        assertEquals(State.SUCCEEDED, run(waitForQueued(FCMContextChangedWorker.class)));
        assertNotNull(DocumentDAO.getInstance().findByUuid(OTHER_SUBMISSION));
    }

    /** A data message for another user, vertical or platform starts no work. */
    @Test
    public void messageForAnotherUserOrVerticalIsIgnored() throws Exception {
        // Each call differs from a valid message in one value: the email, the vertical or the base
        // url.
        deliverTo("tasks_changed", "field", loggedIn.server().url(), "manager@example.com");
        deliverTo("tasks_changed", "other", loggedIn.server().url(), LoggedInApp.EMAIL);
        deliverTo("tasks_changed", "field", "https://other.example.com", LoggedInApp.EMAIL);
        // Seventy rounds of 100 ms of looper time give 7 s, and the short real sleep lets the
        // event thread run between rounds.
        for (int i = 0; i < 70; i++) { // past the 5 s wait of data events
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        // By then a job would have been queued, so an empty list means the message was dropped.
        assertTrue(queued(FCMTasksChangedWorker.class).isEmpty());
    }

    /** "action_notification_mobile" imports the linked submission; a tap opens it over home. */
    @Test
    public void notificationOpensTheLinkedSubmission() throws Exception {
        forgetLocalCopy();
        // No wait follows, so the submission and the notification must be there as soon as
        // handleIntent returns.
        deliver("action_notification_mobile", "title", "Inspection", "body", "Please check",
                "link_url", "elvotia://submission/" + OTHER_SUBMISSION);

        assertNotNull(DocumentDAO.getInstance().findByUuid(OTHER_SUBMISSION));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32);
        assertEquals("Inspection", shadowOf(notification).getContentTitle().toString());
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        // Tapping opens the document over home, and the second intent carries the uuid in
        // DOCUMENT_UUID.
        assertEquals(DCHomeActivity.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(DocumentActivity.class.getName(), opens[1].getComponent().getClassName());
        assertEquals(OTHER_SUBMISSION, opens[1].getStringExtra("DOCUMENT_UUID"));
    }

    /** "enable_debug" turns verbose logging on, "disable_debug" off. */
    @Test
    public void remoteDebugTogglesVerboseLogs() throws Exception {
        // logLevelVerbose is a private static field, so it is read by reflection with a null
        // instance.
        Field verbose = BaseApplication.class.getDeclaredField("logLevelVerbose");
        verbose.setAccessible(true);

        // The timeout travels as a string, like every extra sent through deliver.
        deliver("enable_debug", "timeout", "60");
        assertTrue(verbose.getBoolean(null));
        deliver("disable_debug");
        assertFalse(verbose.getBoolean(null));
    }

    private void deliver(String event, String... extras) {
        // The vertical, base url and email match the logged-in app, so the message passes the
        // filter that messageForAnotherUserOrVerticalIsIgnored checks.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("event", event)
                .putExtra("vertical", Settings.getInstance().getVerticalMetier().getShortName())
                .putExtra("base_url", loggedIn.server().url())
                .putExtra("user_email", LoggedInApp.EMAIL);
        // extras must hold an even count; an odd one throws ArrayIndexOutOfBoundsException at
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.setupService(DAFirebaseService.class).handleIntent(intent);
    }

    private void deliverTo(String event, String vertical, String baseUrl, String email) {
        // Unlike deliver, this sets every filter value, so a test can pick which one mismatches.
        Robolectric.setupService(DAFirebaseService.class).handleIntent(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("event", event).putExtra("vertical", vertical).putExtra("base_url", baseUrl).putExtra("user_email", email));
    }

    /** Data events wait 5 s on their own thread before queueing; advances the clock until the work is queued. */
    private static String waitForQueued(Class<?> worker) throws Exception {
        // At most 200 rounds, 20 s of looper time, before the test fails with the worker class in
        // the message.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            List<String> queued = queued(worker);
            // Only the first queued job is returned; later ones of the same class are not waited
            // for.
            if (!queued.isEmpty()) return queued.get(0);
            Thread.sleep(20);
        }
        throw new AssertionError("no work queued for " + worker);
    }

    /** Ids of the work queued for the worker class. */
    private static List<String> queued(Class<?> worker) {
        // WorkManager keeps its jobs in a Room database, and Room rejects main-thread queries by
        // default, so the lookup runs on another thread.
        return offMain(() -> {
            WorkSpecDao dao = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao();
            List<String> ids = new ArrayList<>();
            // Jobs are matched by the fully qualified worker class name, the form WorkSpec stores.
            for (String id : dao.getAllWorkSpecIds()) if (dao.getWorkSpec(id).workerClassName.equals(worker.getName())) ids.add(id);
            return ids;
        });
    }

    /** Waits for WorkManager to run the queued work; gives its final state. */
    private static State run(String id) throws Exception {
        // A one-slot array lets the lambda hand back the last state it read.
        State[] state = new State[1];
        // Polls until the state is finished: succeeded, failed or cancelled.
        LoggedInApp.waitFor(() -> (state[0] = offMain(() -> WorkManagerImpl.getInstance().getStatusByIdSync(UUID.fromString(id))).getState()).isFinished(), id);
        return state[0];
    }

    private static <T> T offMain(Callable<T> call) {
        try {
            // get blocks until the call ends, and any failure, including one thrown inside the
            // call, becomes an AssertionError.
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> serverData(String name) throws Exception {
        // The fake server keeps its data on a private field named api, and each named list is
        // another private field of that object.
        Field apiField = loggedIn.server().getClass().getDeclaredField("api");
        apiField.setAccessible(true);
        Object api = apiField.get(loggedIn.server());
        Field field = api.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The returned list is the server's own object, so tests can add to it.
        return (List<Map<String, Object>>) field.get(api);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverSubmission(String id) throws Exception {
        Field apiField = loggedIn.server().getClass().getDeclaredField("api");
        apiField.setAccessible(true);
        Object api = apiField.get(loggedIn.server());
        Field field = api.getClass().getDeclaredField("submissions");
        field.setAccessible(true);
        // Submissions sit in a map keyed by id, so an unknown id gives null.
        return ((Map<String, Map<String, Object>>) field.get(api)).get(id);
    }
}
