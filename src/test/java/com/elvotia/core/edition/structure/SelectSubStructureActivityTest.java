/*
 * Covers SelectSubStructureActivity for the equipment relation field of structure 10. It runs
 * first with the field's one related structure, then again after a second relation is added. With
 * one relation, the picker starts a child DocumentActivity during setup. With two, it lists both,
 * and a tapped row starts the child form. The child is built from the started intent, filled in
 * and finished, and its result is passed back. The picker then finishes with the child id in
 * created_items, and a DocumentRelation links the master to the child. The second test skips the
 * form and returns RESULT_OK straight away.
 */
package com.elvotia.core.edition.structure;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A relation field's sub-structure picker creates the chosen child, opens its form, and returns it linked to the parent. */
@RunWith(RobolectricTestRunner.class)
public class SelectSubStructureActivityTest {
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
    public void pickedStructureGivesALinkedChildDocument() throws Exception {
        StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "equipment");
        // With one related structure the picker creates its child at once; recreated (e.g. rotated), not a second time.
        ActivityController<SelectSubStructureActivity> single = Robolectric.buildActivity(SelectSubStructureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectSubStructureActivity.class).putExtra("structure_field_id", equipment.getId())).setup();
        // The child form is started for a result during setup, with no tap; this intent carries no
        // master_id.
        assertEquals(DocumentActivity.class.getName(), shadowOf(single.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // recreate() must not repeat the start, or recreating the activity, as on a rotation,
        // would create a second child.
        assertNull(shadowOf(single.recreate().get()).getNextStartedActivityForResult());
        // A second related structure (the inspection itself), so the picker lists a choice.
        StructureRelation second = StructureRelationDAO.getInstance().create(new StructureRelation(10L, 10L, 3, "equipment", "", true, true, true, true, false, false, false));
        StructureFieldRelationsDAO.getInstance().create(new StructureFieldRelations(equipment.getId(), second.getId()));
        Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSubStructureActivity.class)
                .putExtra("structure_field_id", equipment.getId()).putExtra("master_id", master.getId());
        Activity picker = Robolectric.buildActivity(SelectSubStructureActivity.class, intent).setup().visible().get();

        ListView list = picker.findViewById(R.id.mylist);
        // The ListView has no child views until it is laid out, so an explicit 1080 x 1920 measure
        // and layout comes before the child count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        // The row order is not assumed. The row whose texts contain Equipment is tapped, and it is
        // the one later asserted to give a child of structure 11.
        int row = FirstScreen.texts(list.getChildAt(0), new StringBuilder()).toString().contains("Equipment") ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));

        ShadowActivity.IntentForResult opened = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(DocumentActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The child document already exists when its form opens, and its id is read from doc_id.
        long childId = opened.intent.getLongExtra("doc_id", -1);
        Activity child = Robolectric.buildActivity(DocumentActivity.class, opened.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Fills the first EditText of the page. Next is then expected to finish the child form, as
        // asserted just after.
        DocumentActivityTest.find(child.findViewById(R.id.page_holder), EditText.class).setText("Spare pump P-02");
        child.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(child.isFinishing());
        // The child's own result code and intent are forwarded, so the picker reacts to what the
        // form actually returned.
        shadowOf(picker).receiveResult(opened.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());

        assertTrue(picker.isFinishing());
        // created_items holds ids as strings, here only the one child.
        assertEquals(Collections.singletonList(String.valueOf(childId)), shadowOf(picker).getResultIntent().getStringArrayListExtra("created_items"));
        assertEquals(Long.valueOf(11), DocumentDAO.getInstance().findByPrimaryKey(childId).getStructureId());
        // The link is read back through the DOCUMENT_RELATION_ID extra of the intent that opened
        // the child, and must join the master to that child.
        DocumentRelation link = DocumentRelationDAO.getInstance().findByPrimaryKey(opened.intent.getLongExtra("DOCUMENT_RELATION_ID", -1));
        assertEquals(master.getId(), link.getMasterDocumentId());
        assertEquals(childId, link.getDetailDocumentId().longValue());
    }

    @Test
    public void singleStructureChildComesBackLinked() throws Exception {
        StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "equipment");
        Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));
        Activity picker = Robolectric.buildActivity(SelectSubStructureActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectSubStructureActivity.class)
                .putExtra("structure_field_id", equipment.getId()).putExtra("master_id", master.getId())).setup().get();
        // With the field's single relation, setup alone starts the child form.
        ShadowActivity.IntentForResult opened = shadowOf(picker).getNextStartedActivityForResult();
        // The result comes back as RESULT_OK with an empty intent and no form is built. The picker
        // must still report the child and keep its link.
        shadowOf(picker).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());

        long childId = opened.intent.getLongExtra("doc_id", -1);
        assertEquals(Collections.singletonList(String.valueOf(childId)), shadowOf(picker).getResultIntent().getStringArrayListExtra("created_items"));
        // Checked from the detail side: findByDetail for the child returns a relation whose master
        // is the new document.
        assertEquals(master.getId(), DocumentRelationDAO.getInstance().findByDetail(childId).get(0).getMasterDocumentId());
    }
}
