package com.elvotia.core.edition.fields.complex.relation.positioningsupport;


import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the list view groups the placed documents under their plan, plans by level, whatever order they were added in. */
@RunWith(RobolectricTestRunner.class)
public class PositioningSupportListFragmentTest {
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
    public void placedDocumentsAreListedUnderTheirPlanByLevel() throws Exception {
        Plans plans = new Plans();
        // The upper floor's plan is added first, the ground floor's after it.
        plans.place(plans.plan("First floor", 1, false), "Pump on first");
        plans.place(plans.plan("Ground floor", 0, false), "Valve on ground");

        PositioningSupportActivity activity = plans.open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_view_list));
        ShadowLooper.idleMainLooper();

        String list = FirstScreen.texts(activity.findViewById(R.id.fragment_detail_list_recycler_view), new StringBuilder()).toString();
        int ground = list.indexOf("Ground floor"), valve = list.indexOf("Valve on ground"), first = list.indexOf("First floor"), pump = list.indexOf("Pump on first");
        assertTrue(list, 0 <= ground && ground < valve && valve < first && first < pump);
    }
}
