/*
 * Tests the handling of the connectivity broadcast and UserContextUnsubscriptionsWorker against
 * the stub server. setUp enables WorkManager, starts the logged-in app, and marks FOLLOWED for
 * unsubscription in the EventStorage used by UserContextSaver. The tests either broadcast
 * CONNECTIVITY_ACTION or start the worker directly, then check the uploader start, the new OTHER
 * context, the cleared mark and the server-side deleted_at. Helpers read WorkManager's database on
 * a separate thread, and read the stub server's private lists by reflection.
 */
package com.elvotia.core.common.receivers;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.work.State;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.api.worker.UserContextUnsubscriptionsWorker;
import com.elvotia.core.common.BackgroundUploaderService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.preferences.EventStorage;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.sync.UserContextSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network-change refresh (uploads, unsubscriptions, context) and the unsubscriptions worker. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /**
     * FOLLOWED is the submission marked for unsubscription; OTHER is the one added to the server's
     * contexts, so a refresh brings down a new document.
     */
    private static final String FOLLOWED = "3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01";
    private static final String OTHER = "7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoggedInApp loggedIn;
    private EventStorage marks;

    @Before
    public void setUp() throws Exception {
        LoggedInApp.onlineWithWorkManager();
        loggedIn = LoggedInApp.start();
        // A followed submission deleted on the device while offline, marked (as DeleteDocumentTask does) in the
        // storage UserContextSaver reads
        Field storage = UserContextSaver.class.getDeclaredField("eventStorage$delegate");
        storage.setAccessible(true);
        marks = (EventStorage) ((kotlin.Lazy<?>) storage.get(UserContextSaver.INSTANCE)).getValue();
        marks.markDocForUnsubscribe(FOLLOWED);
    }

    @After
    public void tearDown() {
        loggedIn.stop();
    }

    /** Back online: saved submissions are uploaded, offline unsubscriptions sent and the context refreshed. */
    @Test
    public void networkChangeUploadsAndRefreshesTheContext() throws Exception {
        // serverData returns the stub's list itself, so this adds a context that the server then
        // holds.
        serverData("contexts").add(context(OTHER));
        // The test's expectations rely on context sync being enabled for the logged-in user.
        assertTrue(Settings.getInstance().isSynchroContext());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        assertTrue(startedServices().contains(BackgroundUploaderService.class.getName()));
        // Waits until OTHER exists locally and the syncing flag is down again, which shows the
        // refresh both ran and ended.
        LoggedInApp.waitFor(() -> DocumentDAO.getInstance().findByUuid(OTHER) != null && !BaseApplication.isSyncing(), "context refresh");
        LoggedInApp.waitFor(() -> marks.getAllMarkedDocuments().isEmpty(), "unsubscription");
        // A non-null deleted_at on FOLLOWED's server context shows the unsubscription reached the
        // server.
        assertTrue(serverContext(FOLLOWED).get("deleted_at") != null);
    }

    /** No refresh while a sync runs. */
    @Test
    public void networkChangeWhileSyncingDoesNothing() throws Exception {
        // With the flag set, the broadcast must start no uploader and must leave the single mark
        // from setUp in place.
        BaseApplication.setSyncing(true);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        assertFalse(startedServices().contains(BackgroundUploaderService.class.getName()));
        assertEquals(1, marks.getAllMarkedDocuments().size());
    }

    /** UserContextUnsubscriptionsWorker sends the marked unsubscriptions once online. */
    @Test
    public void unsubscriptionsWorkerSendsTheMarks() throws Exception {
        UserContextUnsubscriptionsWorker.Companion.startIfPossible();

        // The worker is found by its class name in WorkManager's database, which supplies the id
        // for the state checks.
        String id = waitForQueued(UserContextUnsubscriptionsWorker.class);
        LoggedInApp.waitFor(() -> state(id).isFinished(), "worker");
        assertEquals(State.SUCCEEDED, state(id));
        assertTrue(marks.getAllMarkedDocuments().isEmpty());
        assertTrue(serverContext(FOLLOWED).get("deleted_at") != null);
    }

    /**
     * Drains every recorded started service. getNextStartedService removes what it returns, so a
     * later call sees only services started after this one.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) started.add(intent.getComponent().getClassName());
        return started;
    }

    private static Map<String, Object> context(String submission) {
        // Timestamps are in seconds, 10 ahead of now; for example, a clock reading of 1000 s gives
        // 1010 for created_at and updated_at. deleted_at starts null, and the unsubscription
        // checks expect it to become non-null.
        long now = System.currentTimeMillis() / 1000 + 10;
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("submission_id", submission);
        context.put("_user_id", 1L);
        context.put("created_at", now);
        context.put("updated_at", now);
        context.put("deleted_at", null);
        return context;
    }

    /**
     * Polls until a WorkSpec whose workerClassName matches exists and returns the first matching
     * id. The array carries the result out of the lambda.
     */
    private static String waitForQueued(Class<?> worker) throws Exception {
        String[] found = new String[1];
        LoggedInApp.waitFor(() -> (found[0] = offMain(() -> {
            WorkSpecDao dao = WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao();
            for (String id : dao.getAllWorkSpecIds()) if (dao.getWorkSpec(id).workerClassName.equals(worker.getName())) return id;
            return null;
        })) != null, "work queued");
        return found[0];
    }

    /**
     * The state is read from the WorkSpec table through offMain, not on the main thread.
     */
    private static State state(String id) {
        return offMain(() -> WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getState(id));
    }

    /**
     * Each call submits to a new single-thread executor and blocks on get(); any exception from
     * the call or the wait becomes an AssertionError.
     */
    private static <T> T offMain(java.util.concurrent.Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Map<String, Object> serverContext(String submission) throws Exception {
        // Searches linearly by submission_id. If no context matches, it throws an AssertionError
        // naming the uuid.
        for (Map<String, Object> context : serverData("contexts")) if (submission.equals(context.get("submission_id"))) return context;
        throw new AssertionError("no context for " + submission);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> serverData(String name) throws Exception {
        Field apiField = loggedIn.server().getClass().getDeclaredField("api");
        apiField.setAccessible(true);
        Object api = apiField.get(loggedIn.server());
        Field field = api.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (List<Map<String, Object>>) field.get(api);
    }
}
