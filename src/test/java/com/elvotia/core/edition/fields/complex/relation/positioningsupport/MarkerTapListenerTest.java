/*
 * With the landscape qualifier, the plan and the document list are on screen together. This lets
 * one activity check that tapping a marker selects the matching list row. Plans supplies the
 * master, an 800 x 400 plan and one untitled document placed at the centre. The second half arms a
 * move with a long press, picks the new spot with a short tap, validates, and rereads the stored
 * relation by id.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Landscape (plan beside the list): a tap on a marker selects its document in the list; a long press + a tap + validate moves it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MarkerTapListenerTest {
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
    public void aMarkerSelectsItsDocumentAndALongPressMovesIt() throws Exception {
        // Creating Plans already creates the master through its field initialisers, so this must
        // follow setUp.
        Plans plans = new Plans();
        Support support = plans.plan("Ground floor", 0, true);
        DocumentRelation placed = plans.place(support, null);

        PositioningSupportActivity activity = plans.open();
        View planView = activity.findViewById(R.id.tileview_id);
        // Finds the marker tagged with the placed document, skipping any untagged markers.
        SupportMarker marker = Plans.marker(planView);
        marker.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.fragment_detail_list_recycler_view);
        assertTrue(list.isShown());
        // Row 0 is the plan's header, row 1 the document.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        // The cast assumes that adapter position 1 holds a SubmissionItemViewHolder, as the header
        // occupies position 0.
        SubmissionItemViewHolder row = (SubmissionItemViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(placed.getDetailDocumentId(), row.getDoc().getId());
        // The marker tap set the document as selected.
        assertTrue(row.getDoc().isSelected());

        // Long press, then a tap at three quarters across the plan (shown 100 x 50 at the opening scale 0.125), validate.
        marker.performLongClick();
        // The tap maps to plan fractions 75 / 100 = 0.75 across and 25 / 50 = 0.5 down.
        Plans.tap(planView, 75, 25);
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();
        ShadowLooper.idleMainLooper();
        // The relation is read again by primary key, so only the saved position counts.
        DocumentRelation moved = DocumentRelationDAO.getInstance().findByPrimaryKey(placed.getId());
        // The 0.01 tolerance absorbs rounding between screen pixels and fractions.
        assertEquals(0.75, moved.getX(), 0.01);
        assertEquals(0.5, moved.getY(), 0.01);
    }
}
