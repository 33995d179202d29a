package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.app.Activity;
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
import com.elvotia.core.edition.SubmissionSelectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: "place an existing document" + a tap + validate opens the document picker at that point; the picked document is placed there. */
@RunWith(RobolectricTestRunner.class)
public class PositionedClickListenerTest {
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
        // The seed's reference equipment document, stored by the sync.
        Document pump = DocumentDAO.getInstance().findByUuid("7d2e4b20-1c3f-4e5a-8b62-1e3d8f6c0b02");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositioningSupportActivity.class)
                .putExtra("doc_id", master.getId()).putExtra("sf_id", equipment.getId());
        PositioningSupportActivity activity = Robolectric.buildActivity(PositioningSupportActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_add_supports_add_submission));
        View planView = activity.findViewById(R.id.tileview_id);
        long now = SystemClock.uptimeMillis();
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 75, 25, 0));
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 75, 25, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.activity_relation_picker_fab_validate).performClick();

        ShadowActivity.IntentForResult toPicker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SubmissionSelectionActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SubmissionSelectionActivity.class, toPicker.intent).setup().visible().get();
        RecyclerView list = picker.findViewById(R.id.fragment_detail_list_recycler_view);
        LoggedInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the equipment list");
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());

        List<DocumentRelation> placed = DocumentRelationDAO.getInstance().findBySupport(support.getId());
        assertEquals(1, placed.size());
        assertEquals(pump.getId(), placed.get(0).getDetailDocumentId());
        assertEquals(0.75, placed.get(0).getX(), 0.01);
        assertEquals(0.5, placed.get(0).getY(), 0.01);
        // Back on the plan, the marker shows.
        shadowOf(activity).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(marker(activity.findViewById(R.id.tileview_id)) != null);
    }

    private static SupportMarker marker(View view) {
        if (view instanceof SupportMarker && view.getTag() != null) return (SupportMarker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SupportMarker found = marker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
