package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Support;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A placed document's marker opens its panel; "relocate" + a tap + validate moves it; "delete" detaches it from the plan. */
@RunWith(RobolectricTestRunner.class)
public class ViewTapListenerTest {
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
    public void aPlacedDocumentIsRelocatedThenDetached() throws Exception {
        Plans plans = new Plans();
        Support support = plans.plan("Ground floor", 0, true);
        DocumentRelation placed = plans.place(support, null);

        PositioningSupportActivity activity = plans.open();
        View planView = activity.findViewById(R.id.tileview_id);
        Plans.marker(planView).performClick();
        ShadowLooper.idleMainLooper();
        View panel = activity.findViewById(R.id.fragment_support_detail_document_details);
        assertTrue(panel.isShown());

        // Relocate: tap at three quarters across the plan (shown 100 x 50 at the opening scale 0.125), validate.
        panel.findViewById(R.id.relocate).performClick();
        Plans.tap(planView, 75, 25);
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();
        ShadowLooper.idleMainLooper();
        DocumentRelation moved = DocumentRelationDAO.getInstance().findByPrimaryKey(placed.getId());
        assertEquals(0.75, moved.getX(), 0.01);
        assertEquals(0.5, moved.getY(), 0.01);

        // The panel is shown again for the moved marker: delete offers "detach" (the document was not created here).
        assertTrue(panel.isShown());
        panel.findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DocumentRelationDAO.getInstance().findBySupport(support.getId()).isEmpty());
        assertEquals(null, Plans.marker(activity.findViewById(R.id.tileview_id)));
    }
}
