/*
 * Tests the vertical and custom app pickers with two of each on the server. setUp reuses the
 * DCLoginActivityTest fixture but replaces its stub server with one serving a seed that has a
 * second vertical and a second app. The test logs in, picks the second vertical, then picks the
 * second app. It checks that both choices are stored before the pass code picker appears.
 */
package com.elvotia.core.login.startup;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.air.R;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.login.DCLoginActivityTest;
import com.elvotia.core.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

import static com.elvotia.air.testing.LoggedInApp.PASSWORD;
import static com.elvotia.air.testing.LoggedInApp.waitFor;
import static com.elvotia.core.login.DCLoginActivityTest.click;
import static com.elvotia.core.login.DCLoginActivityTest.shown;
import static org.junit.Assert.assertEquals;

/** Two verticals and two custom apps: both pickers list them, and the picked ones are stored. */
@RunWith(RobolectricTestRunner.class)
public class DCVerticalPickerFragmentTest {
    /**
     * Fixture object whose server field is swapped in setUp and which performs the login form
     * steps.
     */
    private final DCLoginActivityTest screens = new DCLoginActivityTest();

    /** The seed with a second vertical ("works") and a second custom app (id 2). */
    @Before
    public void setUp() throws Exception {
        screens.setUp();
        // The fixture's default server is stopped so that only the reseeded server below is
        // running.
        screens.server.stop();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        JSONArray verticals = seed.getJSONArray("verticals");
        // The copy gets short name "works" and name "Public Works" and keeps every other field of
        // the first vertical.
        verticals.put(new JSONObject(verticals.getJSONObject(0).toString()).put("short", "works").put("name", "Public Works"));
        JSONArray apps = seed.getJSONArray("customapps");
        apps.put(new JSONObject(apps.getJSONObject(0).toString()).put("id", 2).put("name", "Second App"));
        // The layer file is given an absolute path so that the entry does not depend on where the
        // temporary seed file lives.
        seed.getJSONObject("files").getJSONObject("layer-sites").put("path", Paths.get("stubs/server/files/sites.geojson").toAbsolutePath());
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // Storing the new server on the fixture makes openLoginForm register its URL and makes
        // tearDown stop it.
        screens.server = StubServer.start(0, file);
    }

    @After
    public void tearDown() {
        screens.tearDown();
    }

    @Test
    public void pickedVerticalAndAppAreStored() throws Exception {
        screens.openLoginForm(PASSWORD);
        Activity activity = screens.activity;
        click(activity, R.id.fragment_login_login_button);
        // With two verticals on the server, login stops at the vertical picker.
        waitFor(() -> shown(activity) instanceof DCVerticalPickerFragment, "vertical picker");
        ListView verticals = activity.findViewById(R.id.fragment_vertical_picker_verticals);
        // The verticals arrive asynchronously, so the test waits for the adapter before counting
        // rows.
        waitFor(() -> verticals.getAdapter() != null, "verticals");
        assertEquals(2, verticals.getAdapter().getCount());
        // The row at position 1 is built straight from the adapter, both to read its name and to
        // pass to performItemClick with position 1 and id 1.
        View second = verticals.getAdapter().getView(1, null, verticals);
        assertEquals("Public Works", ((TextView) second.findViewById(R.id.list_item_vertical_metier_name)).getText().toString());
        verticals.performItemClick(second, 1, 1);

        waitFor(() -> shown(activity) instanceof DCCustomAppPickerFragment, "app picker");
        // The chosen vertical is saved to Settings before the app picker is shown.
        assertEquals("works", Settings.getInstance().getVerticalMetier().getShortName());
        RecyclerView apps = activity.findViewById(R.id.fragment_application_picker_applications);
        waitFor(() -> apps.getAdapter() != null, "apps");
        // The list needs a size before findViewHolderForAdapterPosition can return a holder for
        // row 1.
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 2000);
        assertEquals(2, apps.getAdapter().getItemCount());
        View app = apps.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Second App", ((TextView) app.findViewById(R.id.list_item_custom_app_name)).getText().toString());
        app.performClick();

        waitFor(() -> shown(activity) instanceof DCPassCodePickerFragment, "pass code picker");
        // Settings holds the local id of the app whose remote id is "2" on this server URL.
        assertEquals(AppDAO.getInstance().findByRemoteIdAndPlatform("2", screens.server.url()).getId(), Settings.getInstance().getAppId());
    }
}
