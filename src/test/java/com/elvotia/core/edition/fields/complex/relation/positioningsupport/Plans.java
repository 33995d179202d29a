/*
 * Provides shared fixtures for the positioning tests. Its field initialisers run in declaration
 * order: first the current "placed_equipment" field of structure 10, then the StructureRelation of
 * that field's first relation entry, then a new master. Each therefore depends on the one before,
 * and all need the LoggedInApp already running. plan() stores plans and place() stores documents
 * placed on them, both for this master. open() reaches the plans screen through the form. The
 * static tap and marker helpers act on the plan view.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.elvotia.core.edition.document.DocumentActivityTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the seed's "placed_equipment" relation (placed on plans) of a new master document. */
final class Plans {
    /**
     * Its id is the field key for plans created here and for queries in the tests.
     */
    final StructureField equipment = StructureFieldDAO.getInstance().findCurrentVersion(10L, "placed_equipment");
    /**
     * get(0) takes the first relation linked to the field. place() and the list test link
     * documents through it.
     */
    final StructureRelation relation = StructureRelationDAO.getInstance().findByPrimaryKey(StructureFieldRelationsDAO.getInstance()
            .findAllByField("structure_field_id", String.valueOf(equipment.getId()), null).get(0).getRelationId());
    /**
     * Created at the highest structure version so the form shows the current field.
     */
    final Document master = DocumentDAO.getInstance().createDocument(10L, StructureDAO.getInstance().getMaxVersion(10L));

    /** A plan of the master; with an image, an 800 x 400 white picture (shown 100 x 50 at the opening scale 0.125). */
    Support plan(String name, int level, boolean image) throws IOException {
        Support support = new Support();
        support.setMasterId(master.getId());
        // Links the plan to the field, which is the key that getByMasterAndSf queries.
        support.setSfId(equipment.getId());
        support.setName(name);
        support.setLevel(level);
        // The name is also used as the uuid, so plans within one test need distinct names.
        support.setUuid(name);
        if (image) {
            Bitmap plan = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
            new Canvas(plan).drawColor(Color.WHITE);
            // A fixed file name: a second plan with an image in the same test overwrites the first
            // one's picture.
            File planFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.png");
            try (FileOutputStream out = new FileOutputStream(planFile)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                plan.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Without an image, no image source is set, which the list test uses to skip picture
            // handling.
            support.setImgSource(planFile.getPath());
        }
        // Returns the stored Support, whose id the callers use.
        return SupportDAO.getInstance().create(support);
    }

    /** A new equipment document placed at the centre of the plan. */
    DocumentRelation place(Support support, String title) {
        // The detail is a new document of structure 11 at its highest version.
        Document detail = DocumentDAO.getInstance().createDocument(11L, StructureDAO.getInstance().getMaxVersion(11L));
        // A null title is stored as is.
        detail.setTitle(title);
        DocumentDAO.getInstance().update(detail);
        DocumentRelation placed = new DocumentRelation(master.getId(), detail.getId(), relation.getId());
        placed.setSupportId(support.getId());
        placed.setSupportIndex(1);
        // Positions are fractions of the plan's size, so 0.5 and 0.5 is the centre.
        placed.setX(0.5);
        placed.setY(0.5);
        // Returns the stored relation, whose id tests use to read it again.
        return DocumentRelationDAO.getInstance().create(placed);
    }

    /** The plans screen, as the master's form opens it from the field's add button. */
    PositioningSupportActivity open() {
        Activity form = DocumentActivityTest.openSecondPage(master.getId());
        // The field card's edit button starts the plans screen for a result, which the next line
        // reads back.
        DocumentActivityTest.field(form, "placed_equipment").findViewById(R.id.edit).performClick();
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        // visible() is needed so that touch events and clicks reach the plan view.
        PositioningSupportActivity activity = Robolectric.buildActivity(PositioningSupportActivity.class, intent).setup().visible().get();
        // Runs the screen's queued loading work before the caller looks for views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void tap(View planView, int x, int y) {
        // DOWN and UP land on the same point 50 ms apart, which is a short press rather than a
        // long one.
        long now = SystemClock.uptimeMillis();
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        planView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the main looper clock ahead 500 ms, so tap handling posted with a delay runs
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The first marker of a placed document (tagged with it) in the plan view. */
    static SupportMarker marker(View view) {
        // Searches depth first and returns the first SupportMarker that carries a tag.
        if (view instanceof SupportMarker && view.getTag() != null) return (SupportMarker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SupportMarker found = marker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Returns null when no tagged marker exists, which one test checks for.
        return null;
    }
}
