/*
 * Checks the order of rows in the list view. It stores two imageless plans in reverse level order,
 * each with one titled document, plus one document linked with no plan. It then opens the plans
 * screen, switches to the list, and lays it out tall. FirstScreen.texts gathers the texts of the
 * laid-out rows into one string, and the order is checked by comparing indexOf positions.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.view.View;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list view groups the placed documents under their plan, plans by level, whatever order they were added in. */
@RunWith(RobolectricTestRunner.class)
public class PositioningSupportListFragmentTest {
    /**
     * Started before and stopped after each test.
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
    public void placedDocumentsAreListedUnderTheirPlanByLevel() throws Exception {
        Plans plans = new Plans();
        // The upper floor's plan is added first, the ground floor's after it.
        plans.place(plans.plan("First floor", 1, false), "Pump on first");
        plans.place(plans.plan("Ground floor", 0, false), "Valve on ground");
        // And one document linked without a place: listed first, under its own header.
        Document hose = DocumentDAO.getInstance().createDocument(11L, StructureDAO.getInstance().getMaxVersion(11L));
        hose.setTitle("Hose not placed");
        DocumentDAO.getInstance().update(hose);
        // Linked through the same relation but with no support id or position, so it counts as not
        // placed.
        DocumentRelationDAO.getInstance().create(new DocumentRelation(plans.master.getId(), hose.getId(), plans.relation.getId()));

        PositioningSupportActivity activity = plans.open();
        // Switches the plans screen to its list view.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_view_list));
        ShadowLooper.idleMainLooper();

        // Tall enough for all six rows.
        View rows = activity.findViewById(R.id.fragment_detail_list_recycler_view);
        // A 4000-pixel height lets every row be bound. A shorter list would bind only the rows
        // that fit, and indexOf would miss later texts.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        String list = FirstScreen.texts(rows, new StringBuilder()).toString();
        int ground = list.indexOf("Ground floor"), valve = list.indexOf("Valve on ground"), first = list.indexOf("First floor"), pump = list.indexOf("Pump on first");
        // The not-placed header text comes from the string resource, so this check does not depend
        // on the language.
        int notPlaced = list.indexOf(activity.getString(R.string.unpositionned)), hoseRow = list.indexOf("Hose not placed");
        // indexOf gives -1 for missing text. Since notPlaced must be at least 0 and each later
        // position must be larger, every text must be present. The list string is printed if the
        // check fails.
        assertTrue(list, 0 <= notPlaced && notPlaced < hoseRow && hoseRow < ground && ground < valve && valve < first && first < pump);
    }
}
