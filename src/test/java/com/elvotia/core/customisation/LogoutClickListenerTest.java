/*
 * Logs out from the home screen by performing the logout action and clicking the positive button
 * of the confirmation dialog. It then checks that the home activity finishes and starts a relaunch
 * with CLEAR_TOP, and that the connected user is reset. A fresh app launch should show
 * DCLoginActivity with the login-or-demo fragment, while the former user's local row keeps its
 * sync timestamp.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.login.DCLoginActivity;
import com.elvotia.core.login.startup.DCLoginOrDemoFragment;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "/logout" confirmed on home clears the session and relaunches the app on the login-or-demo screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutClickListenerTest {
    /**
     * Session harness, started before the test and stopped after it.
     */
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
    public void logoutReturnsToLoginOrDemo() throws Exception {
        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        // Read before logout, because afterwards the connected user is UNKNOWN_ID and the user's
        // row can no longer be found this way.
        long userId = Settings.getInstance().getConnectedUser();
        // Performing the action only shows the confirmation dialog; idling the looper lets it
        // appear before its button is clicked.
        LogoutConfirmAction.instance.perform(home, null);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive click before the activity and settings are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(home.isFinishing());
        Intent relaunch = shadowOf(home).getNextStartedActivity();
        // The relaunch must clear the activities above its target, checked as a bit of the intent
        // flags.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(DAConstants.UNKNOWN_ID.longValue(), Settings.getInstance().getConnectedUser());

        // Starts the app's first screen again, as a new app start would.
        Activity login = FirstScreen.launch();
        assertEquals(DCLoginActivity.class, login.getClass());
        // DCLoginActivityTest.shown gives the fragment currently shown in the login activity.
        assertTrue(com.elvotia.core.login.DCLoginActivityTest.shown(login) instanceof DCLoginOrDemoFragment);
        // The user's sync timestamps stay on its local user, for its next login.
        assertTrue(LocalUserDAO.getInstance().findByPrimaryKey(userId).getTimestampStructure() > 0);
    }
}
