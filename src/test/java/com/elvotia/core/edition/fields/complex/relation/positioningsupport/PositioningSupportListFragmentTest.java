package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Intent;

import com.elvotia.air.start.FirstScreen;
import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Support;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the list view groups the placed documents under their plan, plans by level, whatever order they were added in. */
@RunWith(RobolectricTestRunner.class)
public class PositioningSupportListFragmentTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static void place(Document master, StructureRelation relation, Support support, String name) {
        Document detail = DocumentDAO.getInstance().createDocument(11L, StructureDAO.getInstance().getMaxVersion(11L));
        detail.setTitle(name);
        DocumentDAO.getInstance().update(detail);
        DocumentRelation placed = new DocumentRelation(master.getId(), detail.getId(), relation.getId());
        placed.setSupportId(support.getId());
        placed.setSupportIndex(1);
        placed.setX(0.5);
        placed.setY(0.5);
        DocumentRelationDAO.getInstance().create(placed);
    }

    private static Support plan(Document master, StructureField field, String name, int level) {
        Support support = new Support();
        support.setMasterId(master.getId());
        support.setSfId(field.getId());
        support.setName(name);
        support.setLevel(level);
        support.setUuid(name);
        return SupportDAO.getInstance().create(support);
    }

    @Test
    public void placedDocumentsAreListedUnderTheirPlanByLevel() throws Exception {
        StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "equipment");
        StructureRelation relation = StructureRelationDAO.getInstance().findByPrimaryKey(StructureFieldRelationsDAO.getInstance()
                .findAllByField("structure_field_id", String.valueOf(equipment.getId()), null).get(0).getRelationId());
        relation.setSupportPos(true);
        StructureRelationDAO.getInstance().update(relation);
        Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));
        // The upper floor's plan is added first, the ground floor's after it.
        place(master, relation, plan(master, equipment, "First floor", 1), "Pump on first");
        place(master, relation, plan(master, equipment, "Ground floor", 0), "Valve on ground");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositioningSupportActivity.class)
                .putExtra("doc_id", master.getId()).putExtra("sf_id", equipment.getId());
        PositioningSupportActivity activity = Robolectric.buildActivity(PositioningSupportActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_view_list));
        ShadowLooper.idleMainLooper();

        String list = FirstScreen.texts(activity.findViewById(R.id.fragment_detail_list_recycler_view), new StringBuilder()).toString();
        int ground = list.indexOf("Ground floor"), valve = list.indexOf("Valve on ground"), first = list.indexOf("First floor"), pump = list.indexOf("Pump on first");
        assertTrue(list, 0 <= ground && ground < valve && valve < first && first < pump);
    }
}
