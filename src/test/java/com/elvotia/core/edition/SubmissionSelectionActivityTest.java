/*
 * Opens SubmissionSelectionActivity for the "equipment" relation field of structure 10. Its intent
 * extras name the master document, the structure field and whether several documents may be
 * picked. The list fills asynchronously, so every check on the rows first polls with
 * LoggedInApp.waitFor. The RecyclerView is then measured and laid out by hand so that getChildAt
 * has a row to click. Single mode is run first, because the relation it stores is what multiple
 * mode must show as pre-checked.
 */
package com.elvotia.core.edition;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.StructureField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A relation field's "pick existing" lists the equipment documents; a tap links it to the document and closes. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionSelectionActivityTest {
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
    public void pickingAnExistingDocumentLinksIt() throws Exception {
        StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "equipment");
        // The master is created at whatever version is newest for structure 10, so it matches the
        // field found by findCurrentVersion.
        Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));
        // The seed's reference equipment document, stored by the broadcast sync.
        Document pump = DocumentDAO.getInstance().findByUuid("7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02");
        // The extras "is_multiple", "doc_id" and "sf_id" tell the activity the mode, the master
        // document and the relation field.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmissionSelectionActivity.class)
                .putExtra("is_multiple", false).putExtra("doc_id", master.getId()).putExtra("sf_id", equipment.getId());
        // visible() attaches the activity's window, so its views take part in layout and clicks.
        Activity activity = Robolectric.buildActivity(SubmissionSelectionActivity.class, intent).setup().visible().get();

        RecyclerView list = activity.findViewById(R.id.fragment_detail_list_recycler_view);
        // Exactly one row is expected: the pump document is the only candidate.
        LoggedInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the equipment list");
        // Without an explicit 1080×1920 measure and layout the adapter's rows are not created as
        // children, and getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        // Lets the click's posted work, the linking and the finish, run before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<DocumentRelation> links = DocumentRelationDAO.getInstance().findByMaster(master.getId());
        // One tap in single mode stores exactly one relation, with the pump as its detail.
        assertEquals(1, links.size());
        assertEquals(pump.getId(), links.get(0).getDetailDocumentId());

        // Multiple mode pre-checks the stored link; once unchecked it stays unchecked when the list reloads.
        SubmissionSelectionActivity multiple = Robolectric.buildActivity(SubmissionSelectionActivity.class,
                new Intent(intent).putExtra("is_multiple", true)).setup().visible().get();
        // The intent copy keeps the same master and field and changes only is_multiple. So the
        // relation stored above exists when this list loads.
        RecyclerView rows = multiple.findViewById(R.id.fragment_detail_list_recycler_view);
        // The title "1 of 1 selected" shows that the stored link was read back as a checked row.
        LoggedInApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1
                && "1 of 1 selected".equals(String.valueOf(multiple.getSupportActionBar().getTitle())), "the pre-checked link");
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).performClick();
        // The title follows the uncheck at once, with no wait.
        assertEquals("0 of 1 selected", String.valueOf(multiple.getSupportActionBar().getTitle()));
        // "zzz" matches nothing and empties the list; the empty query brings the row back. The
        // title must still read "0 of 1", so a reload does not re-apply the stored link over the
        // user's choice.
        multiple.onQueryTextChange("zzz");
        LoggedInApp.waitFor(() -> rows.getAdapter().getItemCount() == 0, "no match");
        multiple.onQueryTextChange("");
        LoggedInApp.waitFor(() -> rows.getAdapter().getItemCount() == 1, "the list again");
        assertEquals("0 of 1 selected", String.valueOf(multiple.getSupportActionBar().getTitle()));
    }
}
