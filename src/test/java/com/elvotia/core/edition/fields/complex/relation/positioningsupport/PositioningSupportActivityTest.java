/*
 * Contains two tests of the plans screen. In the first, the create-at-a-position item is pressed
 * twice, the plan centre is tapped, and validate is pressed. The screen then stores a relation and
 * starts DocumentActivity with the relation and document ids as extras, which the test checks
 * against the master, the plan and the tapped point. A later tap must not move the marker. In the
 * second, removing write rights for resource 11 before a document is placed makes its edit button
 * open the document read-only.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Permission;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.document.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a plan, "create at a position" + a tap + validate creates the child document placed at the tapped point. */
@RunWith(RobolectricTestRunner.class)
public class PositioningSupportActivityTest {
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
    public void tapOnThePlanPlacesANewChildDocument() throws Exception {
        Plans plans = new Plans();
        Support support = plans.plan("Ground floor", 0, true);

        PositioningSupportActivity activity = plans.open();
        // Picked twice before the tap: only the second positioning stays.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_add_supports_create_submission));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_add_supports_create_submission));

        View planView = activity.findViewById(R.id.tileview_id);
        Plans.tap(planView, 50, 25);
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();

        // The document screen is started with plain startActivity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        // The DOCUMENT_RELATION_ID extra carries the id of the relation just stored.
        DocumentRelation placed = DocumentRelationDAO.getInstance().findByPrimaryKey(opened.getLongExtra("DOCUMENT_RELATION_ID", -1));
        assertEquals(plans.master.getId(), placed.getMasterDocumentId());
        // The doc_id extra names the new child document, which the stored relation must point to.
        assertEquals(opened.getLongExtra("doc_id", -1), placed.getDetailDocumentId().longValue());
        assertEquals(support.getId(), placed.getSupportId());
        // At the opening scale 0.125 the 800 x 400 plan shows as 100 x 50: the tap (50, 25) is its centre.
        assertEquals(0.5, placed.getX(), 0.01);
        assertEquals(0.5, placed.getY(), 0.01);

        // Once validated, a tap elsewhere on the plan leaves the placed marker where it is.
        View marker = ((ViewGroup) planView).getChildAt(0);
        int left = marker.getLeft();
        // If placement were still armed, this tap would move the marker to 0.9 and 0.9.
        Plans.tap(planView, 90, 45);
        // An unchanged left edge shows that validating ended placement mode.
        assertEquals(left, marker.getLeft());
    }

    @Test
    public void aDocumentOfAStructureWithoutWriteRightOpensReadOnly() throws Exception {
        // This is the permission row for resource 11, the structure that place() creates documents
        // in.
        Permission equipmentRights = PermissionDAO.getInstance().findByResourceId(11L);
        equipmentRights.setWrite(false);
        // The change is saved before the screen opens, so the screen reads the restricted rights.
        PermissionDAO.getInstance().update(equipmentRights);
        Plans plans = new Plans();
        DocumentRelation placed = plans.place(plans.plan("Ground floor", 0, true), "Pump");

        PositioningSupportActivity activity = plans.open();
        // Clicking the marker opens the document detail panel, which holds the edit button used
        // next.
        Plans.marker(activity.findViewById(R.id.tileview_id)).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.fragment_support_detail_document_details).findViewById(R.id.edit).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(placed.getDetailDocumentId().longValue(), opened.getLongExtra("doc_id", -1));
        // The extra defaults to false, so the test fails if the screen omits it.
        assertTrue(opened.getBooleanExtra("IS_READ_ONLY", false));
    }
}
