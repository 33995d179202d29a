/*
 * Follows a plan through its lifecycle. The add-level dialog is given a name and its gallery
 * button is pressed. The test then acts as the gallery: it writes a PNG to the file named in the
 * intent and returns that intent. Tiling happens off the main thread, so a bounded polling loop
 * waits until the level spinner gets an adapter. The test then checks the stored plan and a tile
 * on disk. After a document is placed, the manager screen renames the plan, changes its level and
 * deletes it. Deletion removes the plan and its tile folder, but the placed document stays linked
 * with no plan.
 */
package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.SupportDAO;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.edition.BrowsePictureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "add a plan" from the gallery turns the picked picture into tiles, stores the plan and shows it in the
 * level selector (TILES_GENERATING / TILES_GENERATED broadcasts); the plan manager lists it, edits and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningSupportFragmentTest {
    /**
     * Started before and stopped after each test.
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
    public void aPlanFromTheGalleryIsTiledListedEditedAndDeleted() throws Exception {
        Plans plans = new Plans();
        PositioningSupportActivity activity = plans.open();

        // Add a plan: name it, pick "gallery".
        assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_relation_picker_menu_add_supports_add_level));
        // Lets the add-level dialog appear so it can be fetched as the latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input1)).setText("Ground floor");
        // In this dialog the negative button chooses the gallery as the picture source.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowsePictureActivity.class.getName(), gallery.getComponent().getClassName());

        // The gallery copies the picked picture to the requested file and returns its launching intent.
        Bitmap plan = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        new Canvas(plan).drawColor(Color.WHITE);
        // FILENAME_KEY holds the path the screen expects the picture at. Writing a 600 x 300 white
        // PNG there stands for a picked picture.
        try (FileOutputStream out = new FileOutputStream(gallery.getStringExtra(BrowsePictureActivity.FILENAME_KEY))) {
            plan.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The launching intent is also passed as the result data, just as the gallery returns it.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, gallery);

        Spinner levels = activity.findViewById(R.id.level_selector);
        // Up to 200 rounds of 50 ms, about 10 seconds, each running main-looper work and then
        // waiting in real time for the background tiling. The loop stops as soon as the spinner
        // has an adapter. If it never does, the getCount check below fails.
        for (int i = 0; i < 200 && levels.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more pass runs work posted after the adapter was set.
        ShadowLooper.idleMainLooper();
        List<Support> supports = SupportDAO.getInstance().getByMasterAndSf(plans.master.getId(), plans.equipment.getId());
        // Exactly one plan is stored for this master and field.
        assertEquals(1, supports.size());
        Support support = supports.get(0);
        assertEquals("Ground floor", support.getName());
        assertEquals(1, levels.getAdapter().getCount());
        // With one plan, the level selector is enabled.
        assertTrue(levels.isEnabled());
        // The tile folder is named after the plan's uuid, inside the shared tiles directory.
        File tiles = new File(IOUtils.getTilesFilesDir(), support.getUuid());
        assertTrue(new File(tiles, "1000/tile_0_0.jpg").exists());
        // A tile view appears once the plan is shown.
        assertNotNull(activity.findViewById(R.id.tileview_id));

        // A document placed on the plan.
        plans.place(support, null);

        // The plan manager (edit button) lists it; delete + confirm at the end removes it and its tiles.
        activity.findViewById(R.id.edit_level).performClick();
        // The edit button starts the plan manager, which is then built from that intent.
        Intent manage = shadowOf(activity).getNextStartedActivity();
        ManageSupportActivity manager = Robolectric.buildActivity(ManageSupportActivity.class, manage).setup().visible().get();
        RecyclerView list = manager.findViewById(R.id.support_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // Edit: rename it and change its level.
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        // Lets the edit dialog appear before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialog_input1)).setText("Basement");
        ((EditText) edit.findViewById(R.id.dialog_input2)).setText("-1");
        // The positive button saves both the name and the level.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Support edited = SupportDAO.getInstance().findByPrimaryKey(support.getId());
        assertEquals("Basement", edited.getName());
        // The level text "-1" was stored as the int -1.
        assertEquals(-1, edited.getLevel());
        // Rows are labelled "level : name", so this one reads "-1 : Basement".
        assertEquals("-1 : Basement", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Delete asks for confirmation, which the next line accepts.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the deletion work before its effects are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(SupportDAO.getInstance().getByMasterAndSf(plans.master.getId(), plans.equipment.getId()).isEmpty());
        // Deleting the plan also removed its tile folder on disk.
        assertFalse(tiles.exists());
        // The placed document stays linked, without a plan.
        List<DocumentRelation> linked = DocumentRelationDAO.getInstance().findByMasterAndStructureField(plans.master.getId(), plans.equipment.getId());
        // The relation survives the deletion of its plan.
        assertEquals(1, linked.size());
        // Its support id is cleared to null.
        assertNull(linked.get(0).getSupportId());
    }
}
