/*
 * Runs the whole login path as one test, using a DCLoginActivityTest instance as its fixture for
 * setup, teardown, helpers and the activity field. After the real credentials are sent, a
 * mismatched pass code pair is rejected and a matching pair is accepted. The test then checks that
 * the activity hands over to home, and that the device account and the secured local user were
 * stored.
 */
package com.elvotia.core.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;

import com.elvotia.air.R;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.login.multiuser.MultiUserHelper;
import com.elvotia.core.login.startup.DCPassCodePickerFragment;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import android.app.Activity;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elvotia.core.login.DCLoginActivityTest.click;
import static com.elvotia.core.login.DCLoginActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login in one flow: added region, login, vertical/app auto-pick, account, pass code chosen twice, initial sync to home. */
@RunWith(RobolectricTestRunner.class)
public class DCLoginFlowTest {
    /**
     * Used only as a fixture: JUnit never runs its tests through this field, and its server and
     * activity fields are shared with this test.
     */
    private final DCLoginActivityTest screens = new DCLoginActivityTest();

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void loginThroughAddedRegionWithPassCodeSyncsToHome() throws Exception {
        screens.openLoginForm(LoggedInApp.PASSWORD);
        Activity activity = screens.activity;
        click(activity, R.id.fragment_login_login_button);
        // Login runs asynchronously against the stub server, so the test polls until the pass code
        // picker is the shown fragment.
        LoggedInApp.waitFor(() -> shown(activity) instanceof DCPassCodePickerFragment, "pass code picker");

        // Two different codes are refused, the picker starts again with an error.
        screens.typePassCode("1111");
        screens.typePassCode("2222");
        // shown is called again because the picker view is looked up after the rejected pair, not
        // kept from before.
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.fragment_passcode_picker_error).getVisibility());
        // A matching pair, entered as two rounds of four digits, confirms the code and starts the
        // initial sync.
        screens.typePassCode("1234");
        screens.typePassCode("1234");

        // The activity starts to finish once the sync has handed over to home.
        LoggedInApp.waitFor(() -> activity.isFinishing(), "sync to home");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(DCHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromLoginProcess", false));

        // The account is registered; the user is stored as secured by its pass code.
        AccountManager accounts = AccountManager.get(activity);
        // The first account of this literal type is taken, so the test depends on the login having
        // registered one.
        Account account = accounts.getAccountsByType("elvotia.com.daxiumair")[0];
        assertEquals(LoggedInApp.EMAIL, account.name);
        assertEquals(LoggedInApp.PASSWORD, accounts.getPassword(account));
        // The user is looked up by the connected-user key that Settings now holds.
        LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
        assertTrue(user.isSecure());
        // Decrypting the stored salt with the chosen code "1234" must give back the user's
        // database id, so only the right pass code recovers it.
        assertEquals(user.getDbId(), MultiUserHelper.INSTANCE.decrypt(user.getSalt(), "1234"));
    }

}
