package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.elvotia.core.submissions.SubmissionItemViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24, landscape (plan beside the list): a tap on a marker selects its document in the list; a long press + a tap + validate moves it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MarkerTapListenerTest {
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static SupportMarker marker(View view) {
        if (view instanceof SupportMarker) return (SupportMarker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SupportMarker found = marker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aMarkerSelectsItsDocumentAndALongPressMovesIt() throws Exception {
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
        support.setImgSource(planFile.getPath());
        support.setUuid("ground");
        support = SupportDAO.getInstance().create(support);
        Document detail = DocumentDAO.getInstance().createDocument(11L, StructureDAO.getInstance().getMaxVersion(11L));
        DocumentRelation placed = new DocumentRelation(master.getId(), detail.getId(), relation.getId());
        placed.setSupportId(support.getId());
        placed.setSupportIndex(1);
        placed.setX(0.5);
        placed.setY(0.5);
        DocumentRelationDAO.getInstance().create(placed);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositioningSupportActivity.class)
                .putExtra("doc_id", master.getId()).putExtra("sf_id", equipment.getId());
        PositioningSupportActivity activity = Robolectric.buildActivity(PositioningSupportActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View planView = activity.findViewById(R.id.tileview_id);
        SupportMarker marker = marker(planView);
        marker.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.fragment_detail_list_recycler_view);
        assertTrue(list.isShown());
        // Row 0 is the plan's header, row 1 the document.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        SubmissionItemViewHolder row = (SubmissionItemViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(detail.getId(), row.getDoc().getId());
        assertTrue(row.getDoc().isSelected());

        // Long press, then a tap at three quarters across the plan (shown 100 x 50 at the opening scale 0.125), validate.
        marker.performLongClick();
        long now = SystemClock.uptimeMillis();
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 75, 25, 0));
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 75, 25, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();
        ShadowLooper.idleMainLooper();
        DocumentRelation moved = DocumentRelationDAO.getInstance().findByPrimaryKey(placed.getId());
        assertEquals(0.75, moved.getX(), 0.01);
        assertEquals(0.5, moved.getY(), 0.01);
    }
}
