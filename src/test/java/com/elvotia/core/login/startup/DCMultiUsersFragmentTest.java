/*
 * Tests the list of stored users shown after a logout for a user who has a pass code. setUp logs
 * in with pass code "1234", logs out from home, and opens the login activity on the stored-users
 * fragment. One test unlocks that user, first with a wrong PIN and then with the right one. The
 * other test removes the device accounts first and expects the login form instead of a sync.
 */
package com.elvotia.core.login.startup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.LogoutClickListener;
import com.elvotia.core.login.DCLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.elvotia.core.login.DCLoginActivityTest.click;
import static com.elvotia.core.login.DCLoginActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user stored with a pass code is offered after logout and unlocked by its PIN, a wrong one refused. */
@RunWith(RobolectricTestRunner.class)
public class DCMultiUsersFragmentTest {
    private LoggedInApp app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // "1234" is the pass code the tests later type to unlock this user.
        app = LoggedInApp.start("1234");
        Activity home = Robolectric.buildActivity(DCHomeActivity.class).setup().get();
        // The logout listener is invoked directly with no dialog, as if the logout had been
        // confirmed.
        new LogoutClickListener(home).onClick(null, 0);
        activity = Robolectric.buildActivity(DCLoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // After that logout the login activity opens on the stored-users list, not on the
        // login-or-demo screen.
        assertTrue(shown(activity) instanceof DCMultiUsersFragment);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Lays the list out at a fixed size so that a view holder exists for position 0, the only
     * stored user.
     */
    private View firstUser() {
        RecyclerView users = shown(activity).getView().findViewById(R.id.fragment_multi_users_users);
        users.measure(0, 0);
        users.layout(0, 0, 1000, 2000);
        return users.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * This is a copy of the DCLoginActivityTest helper, because that one is an instance method
     * tied to another instance's activity field.
     */
    private void typePassCode(String code) {
        for (char digit : code.toCharArray()) {
            click(activity, activity.getResources().getIdentifier("fragment_passcode_picker_button_" + digit, "id", activity.getPackageName()));
        }
    }

    @Test
    public void storedUserUnlocksWithItsPinOnly() throws Exception {
        firstUser().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof DCPassCodePickerFragment);

        typePassCode("9999");
        // A wrong PIN keeps the picker on screen and shows its error view.
        assertTrue(shown(activity) instanceof DCPassCodePickerFragment);
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.fragment_passcode_picker_error).getVisibility());

        typePassCode("1234");
        LoggedInApp.waitFor(() -> activity.isFinishing(), "sync to home");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(DCHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void storedUserWithoutDeviceAccountSignsInAgain() {
        AccountManager accounts = AccountManager.get(activity);
        // Every account of the app's type is removed, so the stored user no longer has device
        // credentials.
        for (Account account : accounts.getAccountsByType(BaseApplication.getAccountType())) accounts.removeAccountExplicitly(account);
        firstUser().performClick();
        ShadowLooper.idleMainLooper();
        typePassCode("1234");
        // Even though the right PIN is typed, the missing account sends the user to the login
        // form.
        assertTrue(shown(activity) instanceof DCLoginFragment);
    }
}
