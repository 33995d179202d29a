/*
 * Opens the grid screen from the form of a new master of structure 10 and presses its add button.
 * It then checks the grid's rows against the stored links for this field's relation only. The
 * relation id is read from the field's first StructureFieldRelations entry. All checks are
 * relative to the row count read before adding, so rows that already exist do not break them. A
 * second part adds another row, types names into both, and forces a rebind to check the first
 * row's background.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The grid opened from the form's "Equipment grid" field adds a detail row (document + relation) on "add". */
@RunWith(RobolectricTestRunner.class)
public class GridDetailsListActivityTest {
    /**
     * Started in setUp and stopped in tearDown, around each test.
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
    public void addCreatesADetailRow() throws Exception {
        // The current version of the field, whose id keys the relation lookup below.
        StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "equipment_grid");
        // get(0) takes the field's first relation entry. If the field had no entry, the test would
        // stop here with an exception.
        long relationId = StructureFieldRelationsDAO.getInstance()
                .findAllByField("structure_field_id", String.valueOf(equipment.getId()), null).get(0).getRelationId();
        // The master is created at the structure's highest version, so its form shows the current
        // field.
        Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));
        Activity form = DocumentActivityTest.openSecondPage(master.getId());
        DocumentActivityTest.field(form, "equipment_grid").findViewById(R.id.card_field_relation_grid).performClick();

        // The grid is started with plain startActivity, so no result needs to be routed back.
        Intent grid = shadowOf(form).getNextStartedActivity();
        assertEquals(GridDetailsListActivity.class.getName(), grid.getComponent().getClassName());
        GridDetailsListActivity activity = Robolectric.buildActivity(GridDetailsListActivity.class, grid).setup().get();
        ListView rows = activity.findViewById(R.id.grid_list);
        // For example, with before = 0 one click must give 1 row and 1 stored link.
        int before = rows.getAdapter().getCount();
        activity.findViewById(R.id.fab).performClick();
        // Lets the add finish creating the document and relation before the counts are read.
        ShadowLooper.idleMainLooper();

        assertEquals(before + 1, rows.getAdapter().getCount());
        List<DocumentRelation> links = DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(master.getId(), relationId);
        assertEquals(before + 1, links.size());
        // The test relies on the last link returned being the one just added. Its detail document
        // must belong to structure 11.
        assertEquals(Long.valueOf(11), DocumentDAO.getInstance().findByPrimaryKey(links.get(links.size() - 1).getDetailDocumentId()).getStructureId());

        // A second row; each row gets a name, then the list is redrawn: the first row keeps its modified mark.
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The list is not scrolled, so child index before is the first added row and before + 1 is
        // the second.
        DocumentActivityTest.find(rows.getChildAt(before), EditText.class).setText("Pump");
        DocumentActivityTest.find(rows.getChildAt(before + 1), EditText.class).setText("Valve");
        ((BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
        // Runs the rebind so each row's background is recomputed from its current content.
        ShadowLooper.idleMainLooper();
        // The first row still shows the not-empty mark colour after the redraw, so its typed name
        // was kept.
        assertEquals(activity.getResources().getColor(R.color.not_empty_mark_color),
                ((ColorDrawable) rows.getChildAt(before).getBackground()).getColor());
    }
}
