/*
 * Drives the settings screen's clear-all preference from start to end. Clicking its list row and
 * confirming the alert starts ProgressTaskActivity, which in turn starts BgTasksService. The test
 * runs the service's onHandleIntent directly and checks that every document is gone. It then
 * passes the intent the progress screen starts back to the settings screen as a new intent and
 * checks the success message in the dialog. The main looper is idled after each step so posted
 * work runs before the next check.
 */
package com.elvotia.core.common;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.ProgressTaskActivity;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "clear all" on the settings screen empties the submissions in the background task service and reports back. */
@RunWith(RobolectricTestRunner.class)
public class BgTasksServiceTest {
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
    public void clearAllEmptiesSubmissionsAndReportsBack() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DocumentDAO.getInstance().createDocument(10L, 3);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
        // The preference is looked up by the per-user key that buildUserAppKey makes from
        // "CLEAR_ALL".
        Preference clearAll = settings.get().findPreference(Settings.getInstance().buildUserAppKey("CLEAR_ALL"));
        ListView list = settings.get().getListView();
        // Preferences are clicked through the list view, so the loop finds the adapter position
        // holding this same preference object and clicks it. If the preference is not in the list,
        // nothing is clicked and the dialog step that follows fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == clearAll) shadowOf(list).performItemClick(i);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming must have started ProgressTaskActivity; its intent is then used to build that
        // screen.
        Intent progress = shadowOf(application).getNextStartedActivity();
        assertEquals(ProgressTaskActivity.class.getName(), progress.getComponent().getClassName());
        ActivityController<ProgressTaskActivity> progressScreen = Robolectric.buildActivity(ProgressTaskActivity.class, progress).setup();
        ShadowLooper.idleMainLooper();
        Intent task = shadowOf(application).getNextStartedService();
        assertEquals(BgTasksService.class.getName(), task.getComponent().getClassName());

        // The service is created with buildService and onHandleIntent is called directly, so the
        // deletion runs on the test thread before the emptiness check.
        Robolectric.buildService(BgTasksService.class, task).create().get().onHandleIntent(task);
        ShadowLooper.idleMainLooper();
        assertTrue(DocumentDAO.getInstance().findAll().isEmpty());

        // The result is read from the progress screen's own shadow, as the activity it started
        // when the task ended.
        Intent result = shadowOf(progressScreen.get()).getNextStartedActivity();
        assertNotNull("settings reopened with the result", result);
        assertEquals(SettingsActivity.class.getName(), result.getComponent().getClassName());
        // newIntent hands the result to the settings activity that already exists, through
        // onNewIntent, instead of building a new one.
        settings.newIntent(result);
        ShadowLooper.idleMainLooper();
        // The text of the dialog's message view must equal the clear_all_success_msg resource.
        assertEquals(application.getString(R.string.clear_all_success_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
