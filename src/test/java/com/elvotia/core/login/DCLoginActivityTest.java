/*
 * Robolectric tests that drive the login activity against a stub HTTP server seeded from a JSON
 * file. Each test gets a fresh server from setUp, and tearDown stops it and then calls
 * LoggedInApp.endProcess. The static helpers shown and click, and the instance helpers
 * openLoginForm and typePassCode, are also used by the other login test classes. shown reports
 * which fragment the navigation host currently displays, and click settles the main looper around
 * a tap. openLoginForm leaves the activity on a filled-in login form whose region is the stub
 * server, so a caller only has to press the login button.
 */
package com.elvotia.core.login;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.air.R;
import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.login.multiuser.MultiUserHelper;
import com.elvotia.core.login.startup.DCLoginFragment;
import com.elvotia.core.login.startup.DCLoginOrDemoFragment;
import com.elvotia.core.login.startup.DCPassCodePickerFragment;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens: routing, region, login, demo, vertical/app auto-pick, pass code, initial sync. */
@RunWith(RobolectricTestRunner.class)
public class DCLoginActivityTest {
    /**
     * Public and reassignable so that a class holding this instance can stop this server and put a
     * reseeded one in its place; openLoginForm and tearDown then use the replacement.
     */
    public StubServer server;
    /**
     * Set only by openLoginForm and read back by the classes that reuse it; the demo test builds
     * its own activity into this field.
     */
    public Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port, so the address is always read back through
        // url() instead of being assumed.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        // Granted on the shadowed application before any activity is built, so every test starts
        // with this permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
        LoggedInApp.endProcess();
    }

    /**
     * Finds the navigation host in activity_launch_fragment and returns its primary navigation
     * fragment, or else its first child. It fails with a ClassCastException for a non-AppCompat
     * activity, and with an exception if the host or its children are missing.
     */
    public static Fragment shown(Activity activity) {
        Fragment host = ((android.support.v7.app.AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(com.elvotia.core.R.id.activity_launch_fragment);
        Fragment primary = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return primary != null ? primary : host.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * The looper is idled before the lookup so that posted UI work has built the view, and again
     * after the click so that the work triggered by the click runs. The enabled assertion makes a
     * disabled control fail the test, where performClick would otherwise just return. An id that
     * resolves to no view fails with a NullPointerException.
     */
    public static void click(Activity activity, int id) {
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(id);
        assertTrue("enabled " + view, view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the login form, adds the stub server as a region through the advanced dialog, types the credentials. */
    public void openLoginForm(String password) {
        // setup() takes the activity through create, start and resume, so the first fragment is
        // already attached when shown is called.
        activity = Robolectric.buildActivity(DCLoginActivity.class,
                new Intent().putExtra(DCLoginActivityKt.EXTRA_LOGIN_ICON, R.drawable.da_icon)).setup().get();
        assertTrue(shown(activity) instanceof DCLoginOrDemoFragment);
        click(activity, R.id.fragment_login_or_demo_login_btn);
        assertTrue(shown(activity) instanceof DCLoginFragment);

        click(activity, R.id.fragment_login_region_button);
        DialogFragment sheet = (DialogFragment) ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("bottomSheetDialogFragment");
        RecyclerView regions = sheet.getDialog().findViewById(R.id.fragment_login_region_bottom_sheet_regions);
        // Robolectric gives a RecyclerView no size until it is measured and laid out, and without
        // a size findViewHolderForAdapterPosition returns null. The 1000 by 2000 bounds leave room
        // for every region row.
        regions.measure(0, 0);
        regions.layout(0, 0, 1000, 2000);
        // The last row of the region list is the one that opens the company-code prompt.
        regions.findViewHolderForAdapterPosition(regions.getAdapter().getItemCount() - 1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog companyCode = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) companyCode.findViewById(R.id.dialog_use_company_code_edittext)).setText("unknown-company");
        // An unknown company code keeps the dialog open and makes its error view visible, which
        // the next line checks.
        companyCode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, companyCode.findViewById(R.id.dialog_use_company_code_error).getVisibility());
        // The neutral button leaves the company-code prompt for the add-region dialog, which then
        // becomes the latest dialog.
        companyCode.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog addRegion = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) addRegion.findViewById(R.id.dialog_add_region_url)).setText(server.url());
        // With only the URL filled in, the add button stays disabled until a name is entered.
        assertTrue(!addRegion.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) addRegion.findViewById(R.id.dialog_add_region_name)).setText("Test region");
        addRegion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Adding the region both relabels the region button and points Settings at the stub
        // server.
        assertEquals("Test region", ((TextView) activity.findViewById(R.id.fragment_login_region_button)).getText().toString());
        assertEquals(server.url(), Settings.getInstance().getPlatformURL());

        ((EditText) activity.findViewById(R.id.fragment_login_email_edit_text)).setText(LoggedInApp.EMAIL);
        ((EditText) activity.findViewById(R.id.fragment_login_password_edit_text)).setText(password);
    }

    /**
     * Each digit is turned into a resource id by name, so "12" clicks
     * fragment_passcode_picker_button_1 and then _2. A character with no matching button resolves
     * to id 0, and click then fails on the missing view.
     */
    void typePassCode(String code) {
        for (char digit : code.toCharArray()) {
            int id = activity.getResources().getIdentifier("fragment_passcode_picker_button_" + digit, "id", activity.getPackageName());
            click(activity, id);
        }
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        openLoginForm("wrong");
        click(activity, R.id.fragment_login_login_button);
        // The login button is enabled again once the refused request has finished, so polling for
        // that waits out the network round trip.
        LoggedInApp.waitFor(() -> activity.findViewById(R.id.fragment_login_login_button).isEnabled(), "login refused");
        assertTrue(shown(activity) instanceof DCLoginFragment);
        String texts = FirstScreen.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
        // Every visible text on the screen is joined together and searched case-insensitively for
        // "password", as evidence that an error is shown.
        assertTrue(texts, texts.toLowerCase().contains("password"));
    }

    @Test
    public void demoLogsInToEuropeWithTheDemoAccount() {
        // No login icon extra is passed here, unlike in openLoginForm.
        activity = Robolectric.buildActivity(DCLoginActivity.class).setup().get();
        click(activity, R.id.fragment_login_or_demo_demo_btn);
        // One tap on the demo button is enough for demo mode, the Europe platform URL, a username
        // starting with demo and no pass code.
        assertTrue(Settings.isDemoMode());
        assertEquals(com.elvotia.air.BuildConfig.DA_API_URL_EUROPE, Settings.getInstance().getPlatformURL());
        assertTrue(DCLoginStateViewModel.DCLoginState.getUsername().startsWith("demo"));
        assertTrue(!DCLoginStateViewModel.DCLoginState.getHasPassCode());
    }

}
