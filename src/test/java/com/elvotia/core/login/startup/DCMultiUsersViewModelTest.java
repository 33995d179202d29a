/*
 * Tests deleting a stored user by swiping it. The test logs in with a pass code, logs out and
 * waits for the stored-users list, then swipes the only row and confirms the dialog. It checks
 * that the screen falls back to the login form and that the user record, its secured entry and its
 * database file are all gone.
 */
package com.elvotia.core.login.startup;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.LogoutClickListener;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.login.DCLoginActivity;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elvotia.core.login.DCLoginActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A stored user swiped away and confirmed is removed from the list with its user DB and record. */
@RunWith(RobolectricTestRunner.class)
public class DCMultiUsersViewModelTest {
    private LoggedInApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void swipedUserIsDeletedWithItsData() throws Exception {
        app = LoggedInApp.start("1234");
        LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        new LogoutClickListener(home).onClick(null, 0);
        Activity activity = Robolectric.buildActivity(DCLoginActivity.class).setup().get();
        LoggedInApp.waitFor(() -> shown(activity) instanceof DCMultiUsersFragment, "stored users");
        // Each user's data lives in a database file named after its db id, so this file is checked
        // before and after the delete.
        assertTrue(home.getDatabasePath(user.getDbId() + ".db").exists());

        RecyclerView users = shown(activity).getView().findViewById(R.id.fragment_multi_users_users);
        users.measure(0, 0);
        users.layout(0, 0, 1000, 2000);
        // The list holds exactly one user, the one logged out above.
        assertEquals(1, users.getAdapter().getItemCount());
        long t = SystemClock.uptimeMillis();
        // Four points make one drag along y = 20: DOWN at x 10, MOVE at 200 and 600, UP at 900,
        // with events 10 ms apart (t, t+10, t+20, t+30). That crosses most of the 1000-pixel-wide
        // list.
        float[] xs = {10, 200, 600, 900};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            users.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 20, 0));
        }
        // The swipe leads to a confirmation dialog, which appears asynchronously.
        LoggedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, "delete dialog");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With no stored users left, the activity falls back to the login form.
        LoggedInApp.waitFor(() -> shown(activity) instanceof com.elvotia.core.login.startup.DCLoginFragment, "login form");
        assertNull(LocalUserDAO.getInstance().findByPrimaryKey(user.getId()));
        assertTrue(LocalUserDAO.getInstance().getSecuredUsers().isEmpty());
        assertTrue(!home.getDatabasePath(user.getDbId() + ".db").exists());
    }
}
