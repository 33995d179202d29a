/*
 * Checks the two-page MyTasksActivity layout: a TabLayout with two tabs, where selecting the
 * second tab and idling the main looper shows a TaskMapFragment. The fragment is found by the tag
 * that FragmentPagerAdapter gives its pages. Its map field is read directly, once for the Marker
 * positions drawn on it and once for the my-location flag.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UserDocumentsMapFragmentTest;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With Play services present, my tasks has a list page and a map page that marks the located tasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskMapFragmentTest {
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
    public void mapPageMarksTheTasks() throws Exception {
        Settings.getInstance().setTasksFilterType(TaskFilter.FILTER_TYPE.FILTER_ALL);
        MyTasksActivity activity = Robolectric.buildActivity(MyTasksActivity.class, new Intent()).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        // Selecting tab 1 changes the pager page; idling runs the posted work so the map fragment
        // is added.
        tabs.getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // "android:switcher:" plus the pager's view id and the page position is the tag
        // FragmentPagerAdapter gives each page fragment.
        TaskMapFragment map = (TaskMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1");
        LoggedInApp.waitFor(() -> UserDocumentsMapFragmentTest.drawn(map.map, Marker.class).size() == 2, "the two tasks marked");
        List<Double> latitudes = new ArrayList<>();
        for (Marker marker : UserDocumentsMapFragmentTest.drawn(map.map, Marker.class)) latitudes.add(marker.getPosition().latitude);
        // The list is the failure message, so a miss shows every latitude seen.
        assertTrue(latitudes.toString(), latitudes.contains(48.8566) && latitudes.contains(45.764));
    }

    @Test
    public void mapWithoutLocationPermissionLeavesMyLocationOff() throws Exception {
        // No filter type is set here, so the list uses whatever Settings holds; no location
        // permission is granted in this test.
        MyTasksActivity activity = Robolectric.buildActivity(MyTasksActivity.class, new Intent()).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TaskMapFragment map = (TaskMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1");
        assertFalse(map.map.isMyLocationEnabled());
    }
}
