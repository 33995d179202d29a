package com.elvotia.core.sync;

import android.app.Activity;
import android.content.Intent;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.SyncAction;
import com.elvotia.core.data.dao.TaskDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: "/sync" from home runs the sync again in DCSyncActivity, which then returns home. */
@RunWith(RobolectricTestRunner.class)
public class DCSyncActivityTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void syncFromHomeRunsAgain() throws Exception {
        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        TaskDAO.getInstance().deleteAll();

        SyncAction.INSTANCE.perform(home, null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DCSyncActivity.class.getName(), intent.getComponent().getClassName());
        Activity sync = Robolectric.buildActivity(DCSyncActivity.class, intent).setup().get();

        LoggedInApp.waitFor(sync::isFinishing, "re-sync");
        assertEquals(DCHomeActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TaskDAO.getInstance().getAllTasks().isEmpty());
    }
}
