package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import com.elvotia.core.edition.document.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: on a plan, "create at a position" + a tap + validate creates the child document placed at the tapped point. */
@RunWith(RobolectricTestRunner.class)
public class PositioningSupportActivityTest {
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
    public void tapOnThePlanPlacesANewChildDocument() throws Exception {
        StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "equipment");
        StructureRelation relation = StructureRelationDAO.getInstance().findByPrimaryKey(StructureFieldRelationsDAO.getInstance()
                .findAllByField("structure_field_id", String.valueOf(equipment.getId()), null).get(0).getRelationId());
        relation.setSupportPos(true);
        StructureRelationDAO.getInstance().update(relation);
        Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));

        Bitmap plan = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        new Canvas(plan).drawColor(Color.WHITE);
        File planFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.png");
        try (FileOutputStream out = new FileOutputStream(planFile)) {
            plan.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Support support = new Support();
        support.setMasterId(master.getId());
        support.setSfId(equipment.getId());
        support.setName("Ground floor");
        support.setLevel(0);
        support.setImgSource(planFile.getPath());
        support.setUuid("ground");
        support = SupportDAO.getInstance().create(support);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositioningSupportActivity.class)
                .putExtra("doc_id", master.getId()).putExtra("sf_id", equipment.getId());
        PositioningSupportActivity activity = Robolectric.buildActivity(PositioningSupportActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_add_supports_create_submission));

        View planView = activity.findViewById(R.id.tileview_id);
        long now = SystemClock.uptimeMillis();
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 25, 0));
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 25, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        DocumentRelation placed = DocumentRelationDAO.getInstance().findByPrimaryKey(opened.getLongExtra("DOCUMENT_RELATION_ID", -1));
        assertEquals(master.getId(), placed.getMasterDocumentId());
        assertEquals(opened.getLongExtra("doc_id", -1), placed.getDetailDocumentId().longValue());
        assertEquals(support.getId(), placed.getSupportId());
        // At the opening scale 0.125 the 800 x 400 plan shows as 100 x 50: the tap (50, 25) is its centre.
        assertEquals(0.5, placed.getX(), 0.01);
        assertEquals(0.5, placed.getY(), 0.01);
    }
}
