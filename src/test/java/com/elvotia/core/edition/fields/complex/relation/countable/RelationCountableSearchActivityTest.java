/*
 * Runs the countable relation field end to end under Robolectric. A new master's form starts the
 * search screen for a result. The test lays out that screen's list, clicks its single row, and
 * hands the search screen's result back to the form. It then checks the stored link and the form's
 * own relation list. setUp starts a LoggedInApp before each test and tearDown stops it afterwards,
 * so every DAO call here happens while that app runs.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.edition.document.DocumentActivityTest;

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

/** The countable "Spare parts" field (seed) searches the equipment documents; the picked one is linked with a count of 1. */
@RunWith(RobolectricTestRunner.class)
public class RelationCountableSearchActivityTest {
    /**
     * Kept so that tearDown stops the same app instance that setUp started.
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
    public void pickedDocumentIsCountedInTheField() throws Exception {
        // The seed's reference equipment document, stored by the broadcast sync.
        Document pump = DocumentDAO.getInstance().findByUuid("7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02");
        // A new master with no links yet, so the later size check of 1 counts only the document
        // picked in this test.
        Document master = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(master.getId());
        form.findViewById(R.id.card_relation_countable_search_button).performClick();

        // The button click must have called startActivityForResult, and this returns that recorded
        // request. Its intent is reused to build the search screen and to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // setup() runs the create, start and resume steps, and visible() attaches the screen to a
        // window so that clicks reach its views.
        Activity search = Robolectric.buildActivity(RelationCountableSearchActivity.class, request.intent).setup().visible().get();
        RecyclerView found = search.findViewById(R.id.activity_relation_countable_relations_recycler_view);
        // The RecyclerView creates child views only after a measure and layout pass. An exact 1080
        // x 1920 pass makes getChildCount match the adapter.
        found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        found.layout(0, 0, 1080, 1920);
        assertEquals(1, found.getChildCount());
        found.getChildAt(0).performClick();

        assertTrue(search.isFinishing());
        // The two activities are built separately, so the result is delivered by hand. Passing the
        // original request intent lets the form match it to its request code.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // Runs the form's queued main-thread work so that the link is stored before the DAO is
        // queried.
        ShadowLooper.idleMainLooper();
        List<DocumentRelation> links = DocumentRelationDAO.getInstance().findByMaster(master.getId());
        assertEquals(1, links.size());
        assertEquals(pump.getId(), links.get(0).getDetailDocumentId());
        // A freshly picked document gets a count of 1.
        assertEquals(Long.valueOf(1), links.get(0).getCount());
        // The form's countable card now lists the new link.
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.card_relation_countable_relations_recycler_view)).getAdapter().getItemCount());
    }
}
