/*
 * Tests that a sync with no custom app chosen offers a picker and then syncs the app that was
 * picked. setUp writes a temporary seed holding a second custom app and starts a logged-in app on
 * it. The test clears the stored app id, opens DCSyncActivity, waits until both apps are listed
 * and clicks the second one. It then checks that home is started and that the stored app has
 * remote id 2.
 */
package com.elvotia.core.login.startup;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.customisation.DCHomeActivity;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.sync.DCSyncActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static com.elvotia.air.testing.LoggedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A sync with no custom app chosen and two on the server asks for one in DCSyncActivity, then syncs it. */
@RunWith(RobolectricTestRunner.class)
public class DCCustomAppPickerFragmentTest {
    /**
     * Started in setUp and stopped in tearDown.
     */
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        JSONArray apps = seed.getJSONArray("customapps");
        // Round-tripping through toString makes a separate copy of the first app, so changing id
        // and name leaves the original entry as it was.
        apps.put(new JSONObject(apps.getJSONObject(0).toString()).put("id", 2).put("name", "Second App"));
        // The layer file is given an absolute path so that the entry does not depend on where the
        // temporary seed file lives.
        seed.getJSONObject("files").getJSONObject("layer-sites").put("path", Paths.get("stubs/server/files/sites.geojson").toAbsolutePath());
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        app = LoggedInApp.start("", file);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void syncWithoutAppAsksForOneThenSyncsIt() throws Exception {
        Settings.getInstance().setAppId(DAConstants.UNKNOWN_ID); // as after a logout
        AppCompatActivity sync = Robolectric.buildActivity(DCSyncActivity.class).setup().get();
        waitFor(() -> shown(sync) instanceof DCCustomAppPickerFragment, "custom app picker");

        RecyclerView list = shown(sync).getView().findViewById(R.id.fragment_application_picker_applications);
        // The list fills in asynchronously, so it is measured and laid out again on every poll
        // until exactly two rows exist.
        waitFor(() -> { list.measure(0, 0); list.layout(0, 0, 1000, 2000); return list.getChildCount() == 2; }, "two apps listed");
        // The child at index 1 is the added app with id 2.
        list.getChildAt(1).performClick();

        waitFor(sync::isFinishing, "sync to home");
        assertEquals(DCHomeActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        // Settings stores the local key of the app, so the record is loaded to compare its remote
        // id, "2".
        assertEquals("2", AppDAO.getInstance().findByPrimaryKey(Settings.getInstance().getAppId()).getAppId().toString());
    }

    /**
     * Works like DCLoginActivityTest.shown, but looks the host up in activity_sync_fragment.
     */
    private static Fragment shown(AppCompatActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.activity_sync_fragment);
        Fragment primary = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return primary != null ? primary : host.getChildFragmentManager().getFragments().get(0);
    }
}
