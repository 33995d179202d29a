/*
 * Runs FCMContextChangedWorker through WorkManager while the stub server is down, and checks that
 * the work ends FAILED and that BaseApplication's syncing flag is cleared. setUp installs a
 * WorkManagerImpl delegate before the logged-in app starts. The test enqueues one request and then
 * polls its state through offMain until the work is finished.
 */
package com.elvotia.core.api.worker;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.State;
import androidx.work.WorkManager;
import androidx.work.WorkStatus;
import androidx.work.impl.WorkManagerImpl;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.application.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A context refresh that fails (server unreachable) must not leave the syncing flag set. */
@RunWith(RobolectricTestRunner.class)
public class FCMContextChangedWorkerTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The delegate is set before LoggedInApp.start, so WorkManager.getInstance() in the test
        // returns this instance, built with a default Configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(application, new Configuration.Builder().build()));
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void failedContextRefreshClearsTheSyncingFlag() throws Exception {
        // With the stub server stopped, the worker's context request cannot reach it, so the
        // refresh fails.
        app.server().stop();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FCMContextChangedWorker.class).build();
        WorkManager.getInstance().enqueue(request);

        // A one-element array lets the polling lambda keep the last state it read, so the
        // assertions can use it after the wait.
        State[] state = new State[1];
        // The work is stored in the background after enqueue: until then it has no state.
        LoggedInApp.waitFor(() -> (state[0] = offMain(request)) != null && state[0].isFinished(), "worker");
        assertEquals(State.FAILED, state[0]);
        assertFalse(BaseApplication.isSyncing());
    }

    /**
     * Runs the synchronous status lookup on a new single-thread executor, off the test's main
     * thread, and blocks on get(). It returns null while the work has no stored status yet. Any
     * exception from the lookup or the wait becomes an AssertionError, which fails the test.
     */
    private static State offMain(OneTimeWorkRequest request) {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> {
                WorkStatus status = WorkManagerImpl.getInstance().getStatusByIdSync(request.getId());
                return status == null ? null : status.getState();
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
