/*
 * Builds a master document with one linked detail, opens the smart grid from the form's
 * checkpoints relation, and follows it into the detail grid. The data is set up through the DAOs.
 * The relation is found through the field's structure-field-relation row, the detail is linked
 * with a DocumentRelation, and the detail's kind line is set to a tree item. The UI part then
 * checks the counts ListItemActivity derives from those rows and the extras it passes to
 * GridDetailsListActivity, whose rows must include the linked detail.
 */
package com.elvotia.core.edition.fields.dependant;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.edition.document.DocumentActivityTest;
import com.elvotia.core.edition.fields.complex.relation.gridview.GridDetailsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A grid relation whose detail structure starts with a tree list (the form's "Checkpoints") opens
 * ListItemActivity (smart grid): it lists the tree's first level with the count of existing details under each
 * item, and a tap on an item opens the detail grid for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListItemActivityTest {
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
    public void walksTheTreeWithCountsAndOpensTheGridOfTheTappedItem() throws Exception {
        // A checkpoint's first field is a single list of the tree 200: Pump > Centrifugal pump, Valve > Ball valve.
        StructureField kind = StructureFieldDAO.getInstance().findCurrentVersion(12L, "cp_point");
        StructureField checkpoints = StructureFieldDAO.getInstance().findCurrentVersion(10L, "checkpoints");
        // The relation id comes from the first StructureFieldRelations row of the checkpoints
        // field. The same id is expected later in the relation_id extra of the grid intent.
        StructureRelation relation = StructureRelationDAO.getInstance().findByPrimaryKey(StructureFieldRelationsDAO.getInstance()
                .findAllByField("structure_field_id", String.valueOf(checkpoints.getId()), null).get(0).getRelationId());
        int version = StructureDAO.getInstance().getMaxVersion(10L);
        // The master uses the structure's maximum version, like the detail below.
        Document master = DocumentDAO.getInstance().createDocument(10L, version);
        // One existing detail: a centrifugal pump.
        Document pump = DocumentDAO.getInstance().createDocument(12L, StructureDAO.getInstance().getMaxVersion(12L));
        DocumentRelationDAO.getInstance().create(new DocumentRelation(master.getId(), pump.getId(), relation.getId()));
        // The line is looked up by the current-version field id, which relies on the detail having
        // been created at the structure's maximum version.
        Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(pump.getId(), kind.getId());
        line.setValue("203");
        // The new value is written back with update before the form opens, so the counts read
        // later see it.
        LineDAO.getInstance().update(line);

        Activity form = DocumentActivityTest.openSecondPage(master.getId());
        DocumentActivityTest.field(form, "checkpoints").findViewById(R.id.card_field_relation_grid).performClick();
        // Idled so the dialog raised by the click exists before getLatestDialog is read.
        ShadowLooper.idleMainLooper();
        // With details already there, the dialog's "edit" opens the smart grid.
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.editButton).performClick();
        // The edit button only starts an intent. The smart grid is then built from that intent
        // below, so its extras reach the activity.
        Intent smartGrid = shadowOf(form).getNextStartedActivity();
        assertEquals(ListItemActivity.class.getName(), smartGrid.getComponent().getClassName());

        ListItemActivity activity = Robolectric.buildActivity(ListItemActivity.class, smartGrid).setup().visible().get();
        ListView list = activity.findViewById(R.id.list);
        // Idled so the list is filled before the adapter count and the row views are read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        View pumpRow = list.getChildAt(0);
        assertEquals("Pump", ((TextView) pumpRow.findViewById(R.id.name)).getText().toString());
        // Pump shows 1 because the detail's item 203 is counted under it. The second first-level
        // row shows 0 because no detail was linked for it.
        assertEquals("1", ((TextView) pumpRow.findViewById(R.id.numberOfSubDocuments)).getText().toString());
        assertEquals("0", ((TextView) list.getChildAt(1).findViewById(R.id.numberOfSubDocuments)).getText().toString());

        // The row view, position and adapter id are passed, which matches what a real tap gives
        // the item-click listener.
        list.performItemClick(pumpRow, 0, list.getAdapter().getItemId(0));
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(GridDetailsListActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(master.getId().longValue(), grid.getLongExtra("doc_id", -1));
        assertEquals(relation.getId().longValue(), grid.getLongExtra("relation_id", -1));
        // 201 is the id the test expects for the Pump item, the item the grid is opened for.
        assertEquals(201L, grid.getLongExtra("list_item_id", -1));

        // The grid of "Pump" shows its title row and the existing centrifugal pump.
        GridDetailsListActivity gridActivity = Robolectric.buildActivity(GridDetailsListActivity.class, grid).setup().get();
        ListView rows = gridActivity.findViewById(R.id.grid_list);
        LoggedInApp.waitFor(() -> rows.getAdapter() != null, "the grid rows");
        assertEquals(2, rows.getAdapter().getCount());
        // Two entries: index 0 is the title row and index 1 is the linked detail, so getItem(1) is
        // the pump document.
        assertEquals(pump.getId(), ((Document) rows.getAdapter().getItem(1)).getId());
    }
}
