/*
 * The first test seeds a detail document of structure 11 and sets its "eq_name" line. It registers
 * a scanner activity for the scan intent, opens a new master document's second page and taps scan.
 * The scan request is answered with SCAN_RESULT through receiveResult, and the snackbar's action
 * adds the link. Then the form's controller is read by reflection to reach the "spare_parts"
 * field's view, the first link is duplicated, and the increment is tapped on the first row. The
 * second test reads the swipe callback attached to a plain relation list.
 */
package com.elvotia.core.edition.fields.complex.relation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.edition.document.DocumentActivityTest;
import com.elvotia.core.edition.document.DocumentController;
import com.elvotia.core.edition.document.DocumentField;
import com.elvotia.core.edition.document.DocumentPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A countable relation's barcode scan (ZXing app, request 49374) finds the equipment by its code; "Add" links it. */
@RunWith(RobolectricTestRunner.class)
public class RelationshipFieldViewTest {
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
    public void scannedCodeFindsTheDocumentToAdd() throws Exception {
        // Created at the structure's highest version, so it matches the current structure.
        Document pump = DocumentDAO.getInstance().createDocument(11L, StructureDAO.getInstance().getMaxVersion(11L));
        Line name = LineDAO.getInstance().findByDocumentIdAndFieldId(pump.getId(), StructureFieldDAO.getInstance().findCurrentVersion(11L, "eq_name").getId());
        name.setValue("Spare pump P-02");
        // Saved to storage, so the lookup after the scan sees the name that contains "P-02".
        LineDAO.getInstance().update(name);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.srowen.bs.android.simple";
        scanner.activityInfo.name = "com.srowen.bs.android.simple.CaptureActivity";
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        // Lets the package manager resolve the scan intent to the registered activity. The package
        // asserted below is the one set here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);

        Document master = DocumentDAO.getInstance().createDocument(10L, 3);
        Activity form = DocumentActivityTest.openSecondPage(master.getId());
        form.findViewById(R.id.card_relation_countable_scan_button).performClick();

        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // The scan is started with this request code, so the result is sent back under the same
        // request.
        assertEquals(49374, request.requestCode);
        assertEquals("com.srowen.bs.android.simple", request.intent.getPackage());
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "P-02").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        ShadowLooper.idleMainLooper();
        // The snackbar action's id is resolved by name in the form's package.
        form.findViewById(form.getResources().getIdentifier("snackbar_action", "id", form.getPackageName())).performClick();

        List<DocumentRelation> links = DocumentRelationDAO.getInstance().findByMaster(master.getId());
        assertEquals(1, links.size());
        assertEquals(pump.getId(), links.get(0).getDetailDocumentId());
        // getCount returns a Long, so the expected value is boxed too.
        assertEquals(Long.valueOf(1), links.get(0).getCount());

        // "Duplicate" on the linked pump, then "+" on the copy's row: only the copy's link counts it.
        RelationshipFieldView spareParts = null;
        // controller is a private field of the form, read reflectively. If several fields are
        // named "spare_parts", the loop keeps the last one.
        for (DocumentPage page : ((DocumentController) ReflectionHelpers.getField(form, "controller")).getPages()) {
            for (DocumentField field : page.getFields()) {
                if (field.getStructureField().getName().equals("spare_parts")) spareParts = (RelationshipFieldView) field.getSfWrapper();
            }
        }
        // Calls the popup handler directly, as if "Duplicate" had been chosen on the first link.
        spareParts.onPopupMenuItemClick(links.get(0), pump, new RoboMenuItem(R.id.popup_menu_relationship_field_view_duplicate));
        RecyclerView rows = form.findViewById(R.id.card_relation_countable_relations_recycler_view);
        // Laying out the list makes sure position 0 has a bound view holder to click.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_item_relation_countable_increment).performClick();

        links = DocumentRelationDAO.getInstance().findByMaster(master.getId());
        // After the duplicate and one increment there are two links, and both have a count of 1
        // and a detail document id above zero.
        assertEquals(2, links.size());
        for (DocumentRelation link : links) {
            assertEquals(Long.valueOf(1), link.getCount());
            assertTrue(link.getDetailDocumentId() > 0);
        }
    }

    @Test
    public void plainRelationRowsDoNotSwipeIntoTheCountableDelete() {
        Activity form = DocumentActivityTest.openSecondPage(DocumentDAO.getInstance().createDocument(10L, 3).getId());
        RecyclerView rows = DocumentActivityTest.field(form, "equipment").findViewById(R.id.relations_recycler_view);
        // ItemTouchHelper adds itself to the list as an item decoration; its callback sits in the
        // private field mCallback.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(rows.getItemDecorationAt(0), "mCallback");
        // Swipe is off for the plain "equipment" relation list.
        assertFalse(swipe.isItemViewSwipeEnabled());
    }
}
