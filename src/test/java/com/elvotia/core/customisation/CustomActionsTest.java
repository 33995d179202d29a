/*
 * Checks on the home screen, under Robolectric, that a click on a widget's click catcher starts
 * the screen named by that widget's label. It also checks that an app URI with an unknown route
 * makes the same screen show the not-implemented text. The test starts from a session set up by
 * LoggedInApp.start, with the storage permissions granted on the application, and that session is
 * stopped after the test.
 */
package com.elvotia.core.customisation;

import android.Manifest;
import android.content.Intent;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.customisation.model.ElvotiaURI;
import com.elvotia.core.settings.SettingsActivity;
import com.elvotia.core.submissions.MyDocumentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each home widget opens the screen of its action URI; an unknown route shows the not-implemented message. */
@RunWith(RobolectricTestRunner.class)
public class CustomActionsTest {
    /**
     * Harness for the logged-in session; it is started in setUp and stopped in tearDown, so the
     * test gets its own session.
     */
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
        // Granted on the Robolectric application before any activity is built, so the home screen
        // is created with both storage permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void widgetsAndMenuEntriesOpenTheirRoutes() throws Exception {
        DCHomeActivity home = Robolectric.buildActivity(DCHomeActivity.class, new Intent()).setup().get();
        // The widget list is filled after setup returns; waitFor polls until it has entries, since
        // a loop run earlier would find no widgets and both lookups would stay null.
        LoggedInApp.waitFor(() -> !home.widgets.isEmpty(), "widgets");
        CustomWidgetLayout mySubmissions = null, settings = null;
        for (CustomWidgetLayout widget : home.widgets) {
            // The label is all text gathered from the widget's view tree, and contains() is used
            // so that a counter suffix such as " (3)" after the title still matches.
            String label = FirstScreen.texts(widget, new StringBuilder()).toString();
            if (label.contains("My submissions")) mySubmissions = widget;
            if (label.contains("Settings")) settings = widget;
        }
        assertNotNull(mySubmissions);
        mySubmissions.findViewById(R.id.click_catcher).performClick();
        // getNextStartedActivity hands back started intents one at a time, in order, so each click
        // is checked against the intent that this click started.
        assertEquals(MyDocumentsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.click_catcher).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The route "unknown_route" maps to no action, so getAction gives the not-implemented
        // action; the parameters come from the query and are empty here.
        ElvotiaURI unknown = new ElvotiaURI("elvotia-air://app/unknown_route");
        unknown.getAction().perform(home, unknown.getParameters());
        // The message is looked for in the text of the whole window, polled because it may appear
        // after perform returns.
        LoggedInApp.waitFor(() -> FirstScreen.texts(home.getWindow().getDecorView(), new StringBuilder()).toString()
                .contains(home.getString(R.string.action_not_implemented)), "not-implemented message");
    }
}
