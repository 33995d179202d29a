/*
 * Runs a logout confirmed during a demo session, then relaunches the app's first screen.
 * Afterwards it checks that demo mode is off, and that the local user row, its database file, the
 * custom app row and the app's file directory are all gone. The user, app id and file paths are
 * captured before logout, because logout removes what they are read from.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.data.localuser.LocalUser;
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

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Demo session: the confirmed logout wipes the demo user, its database, its custom app and files, and leaves demo mode. */
@RunWith(RobolectricTestRunner.class)
public class LogoutConfirmActionTest {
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
    public void demoLogoutWipesUserAndApp() throws Exception {
        Settings.setIsDemoMode(true); // as the demo button sets it (its Europe server is out of reach here)
        // Captured before logout, which removes the connected user, so the ids and paths stay
        // known for the checks afterwards.
        LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
        long appId = Settings.getInstance().getAppId();
        File appDir = new File(IOUtils.getCustomAppRootDir(appId));
        // The user's database file is named after its db id with ".db", in the application's
        // database directory.
        File userDb = org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath(user.getDbId() + ".db");
        assertTrue(userDb.exists());
        // Waits until the sync has written files into the app directory; otherwise the later check
        // that the directory no longer exists would pass without logout removing anything.
        LoggedInApp.waitFor(() -> appDir.list() != null && appDir.list().length > 0, "app files in " + appDir);

        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        LogoutConfirmAction.instance.perform(home, null);
        // Lets the confirmation dialog appear before its positive button is clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation before the activity is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());

        // The first screen is launched again before the checks, so what a new app start finds is
        // what is tested.
        FirstScreen.launch();
        assertFalse(Settings.isDemoMode());
        assertNull(LocalUserDAO.getInstance().findByPrimaryKey(user.getId()));
        assertNull(AppDAO.getInstance().findByPrimaryKey(appId));
        assertFalse(userDb.exists());
        assertFalse(appDir.exists());
    }
}
