/*
 * Runs DCHomeActivity and DCSyncActivity under Robolectric, writing the last sync time into
 * default shared preferences before each home start. Started activities are only recorded, so the
 * test builds a DCSyncActivity from the recorded intent itself and waits for it to finish.
 * startedSync drains the recorded intents to see whether home asked for a sync.
 */
package com.elvotia.core.sync;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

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
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "/sync" from home runs the sync again in DCSyncActivity, which then returns home; home resumed with the last
 * sync less than 24 h ago starts no sync, more than 24 h ago it starts one by itself.
 */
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
        lastSyncHoursAgo(1);
        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        assertFalse(startedSync(home));
        // Emptying the tasks lets the check after the re-sync prove that it stored tasks again.
        TaskDAO.getInstance().deleteAll();

        SyncAction.INSTANCE.perform(home, null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DCSyncActivity.class.getName(), intent.getComponent().getClassName());
        Activity sync = Robolectric.buildActivity(DCSyncActivity.class, intent).setup().get();

        LoggedInApp.waitFor(sync::isFinishing, "re-sync");
        // On finishing, DCSyncActivity has started home.
        assertEquals(DCHomeActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TaskDAO.getInstance().getAllTasks().isEmpty());

        lastSyncHoursAgo(25);
        Activity later = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        assertTrue(startedSync(later));
    }

    /** Whether the activity started DCSyncActivity (other started intents, e.g. the storage permission request, are skipped). */
    private static boolean startedSync(Activity activity) {
        boolean sync = false;
        // Each getNextStartedActivity call removes one recorded intent, so the loop empties the
        // queue; intents with no component are skipped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            sync |= next.getComponent() != null && DCSyncActivity.class.getName().equals(next.getComponent().getClassName());
        return sync;
    }

    private static void lastSyncHoursAgo(int hours) {
        // The hours are multiplied as a long, so 25 h gives now minus 90,000,000 ms. commit()
        // writes synchronously, so the value is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("PREF_LAST_SYNC_DATE", System.currentTimeMillis() - hours * 3_600_000L).commit();
    }
}
