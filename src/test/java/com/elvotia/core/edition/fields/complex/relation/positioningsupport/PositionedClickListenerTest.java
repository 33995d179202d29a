/*
 * Places an existing document at a tapped point. A menu item arms the add-existing mode, a tap
 * picks the point, and validate starts SubmissionSelectionActivity for a result. The test builds
 * the picker, waits for its list to load, and clicks the only row. It then checks the relation
 * stored on the plan at the tapped fractions. Finally it hands the picker's result code and intent
 * back to the plan screen to check that a marker now shows.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.SubmissionSelectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "place an existing document" + a tap + validate opens the document picker at that point; the picked document is placed there. */
@RunWith(RobolectricTestRunner.class)
public class PositionedClickListenerTest {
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
    public void anExistingDocumentIsPlacedAtTheTappedPoint() throws Exception {
        Plans plans = new Plans();
        Support support = plans.plan("Ground floor", 0, true);
        // The seed's reference equipment document, stored by the sync.
        Document pump = DocumentDAO.getInstance().findByUuid("7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02");

        PositioningSupportActivity activity = plans.open();
        // clickMenuItem returns true only if the menu handled the item, so a missing item fails
        // here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_add_supports_add_submission));
        View planView = activity.findViewById(R.id.tileview_id);
        // On the 100 x 50 plan, this tap gives fractions 0.75 and 0.5.
        Plans.tap(planView, 75, 25);
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();

        // Validating has started the picker for a result. Its intent is needed to build the picker
        // and to route the result.
        ShadowActivity.IntentForResult toPicker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SubmissionSelectionActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SubmissionSelectionActivity.class, toPicker.intent).setup().visible().get();
        RecyclerView list = picker.findViewById(R.id.fragment_detail_list_recycler_view);
        // The list fills asynchronously, so waitFor polls until an adapter holding exactly one
        // item is set. Laying the list out earlier would find no row to click.
        LoggedInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the equipment list");
        // Measure and layout create the row views that getChildAt reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Picking the row sets a result and finishes the picker.
        assertTrue(picker.isFinishing());

        // The relation is already stored at this point, before any result reaches the plan screen.
        List<DocumentRelation> placed = DocumentRelationDAO.getInstance().findBySupport(support.getId());
        assertEquals(1, placed.size());
        assertEquals(pump.getId(), placed.get(0).getDetailDocumentId());
        assertEquals(0.75, placed.get(0).getX(), 0.01);
        assertEquals(0.5, placed.get(0).getY(), 0.01);
        // Back on the plan, the marker shows.
        shadowOf(activity).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs the plan screen's handling of the result before the marker is looked up.
        ShadowLooper.idleMainLooper();
        assertTrue(Plans.marker(activity.findViewById(R.id.tileview_id)) != null);
    }
}
