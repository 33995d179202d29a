/*
 * Covers NFC use in MyTasksActivity and the map in the task detail dialog. tag() wraps JSON text
 * in an NDEF text record inside an ACTION_NDEF_DISCOVERED intent, which the test delivers through
 * the controller's newIntent. list() lays the RecyclerView out so row holders exist, and
 * waitForCount polls until the adapter exists, the count matches and the progress view is hidden.
 * The first test sets two required scans on structure 10, filters the list with the tag and clears
 * the filter. It then starts task-1 and checks that only the second delivery of the tag opens
 * DocumentActivity. The second test opens the detail dialog's MapView and checks the GoogleMap it
 * hands back.
 */
package com.elvotia.core.submissions.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.settings.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A FilterTasks tag filters the task list; starting a task whose form asks for NFC scans waits for a
 * tag (onNfcRequired), and a tag matching the task opens its document.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailDialogTest {
    /** Matches task-1, whose template has site "Pumping station South"; not task-2 ("Warehouse North"). */
    private static final String FILTER_TAG = "{\"tag_id\":\"tag-9\",\"actions\":[\"FilterTasks\"],\"options\":[\"AutoSubmit\"],"
            + "\"submission\":{\"structure_id\":10,\"items\":{\"site_name\":\"Pumping station South\"}}}";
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
    public void nfcTagFiltersTasksAndUnlocksAnNfcRequiredTask() throws Exception {
        // The inspection form asks for NFC scans ("nfc": "all" in its task settings)
        Structure inspection = StructureDAO.getInstance().findByIdAndVersion(10L, StructureDAO.getInstance().getMaxVersion(10L));
        // Saved through StructureDAO before the activity exists, so the task list and detail are
        // loaded with it.
        inspection.setNbNfcScanRequired(2);
        StructureDAO.getInstance().update(inspection);
        Settings.getInstance().setTasksFilterType(TaskFilter.FILTER_TYPE.FILTER_ALL);
        // setup() runs create, start, postCreate, resume and visible in one call.
        ActivityController<MyTasksActivity> controller = Robolectric.buildActivity(MyTasksActivity.class, new Intent()).setup();
        MyTasksActivity activity = controller.get();
        waitForCount(activity, 2);

        // onNewIntent receives the tag, and the pause/resume around it lets the activity act on it
        // and reload the list, which drops to task-1 alone.
        controller.newIntent(tag(FILTER_TAG)).pause().resume();
        waitForCount(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_layout).getVisibility());
        // Clearing the filter brings back both tasks.
        activity.findViewById(R.id.clear_filter).performClick();
        waitForCount(activity, 2);

        // task-1 (second by start date): start asks for a tag, the matching tag opens its document
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_detail_task");
        detail.getDialog().findViewById(R.id.start_task).performClick();
        // The newest dialog is the one shown by start while it waits for a tag; no document may
        // open before a tag is scanned.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Delivered this time without pause/resume; idling the main looper runs the work the tag
        // posts.
        controller.newIntent(tag(FILTER_TAG));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the document has dismissed the waiting dialog.
        assertTrue(!waiting.isShowing());
    }

    @Test
    public void taskMapWithoutLocationPermissionLeavesMyLocationOff() throws Exception {
        Settings.getInstance().setTasksFilterType(TaskFilter.FILTER_TYPE.FILTER_ALL);
        MyTasksActivity activity = Robolectric.buildActivity(MyTasksActivity.class, new Intent()).setup().get();
        waitForCount(activity, 2);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_detail_task");
        // A one-element array lets the callback store the map, since a lambda may only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) detail.getDialog().findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // If getMapAsync's callback did not run during the idle, map[0] is still null and this
        // line throws a NullPointerException.
        assertFalse(map[0].isMyLocationEnabled());
    }

    private static Intent tag(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        // The message goes in an array under EXTRA_NDEF_MESSAGES, the form the platform uses for a
        // discovered NDEF tag.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    private static RecyclerView list(MyTasksActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fragment_tasks_recycler_view);
        // Measured and laid out by hand at a fixed 480×1600 so the RecyclerView binds row holders
        // under Robolectric.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static void waitForCount(MyTasksActivity activity, int count) throws InterruptedException {
        try {
            // Checking the adapter for null first keeps the poll from throwing before the list is
            // set up.
            LoggedInApp.waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == count
                    && activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE, count + " tasks listed");
        } catch (AssertionError e) {
            // Appends the count seen last to the wait's failure message, e.g. ", not 1" when 2
            // were awaited.
            throw new AssertionError(e.getMessage() + ", not " + list(activity).getAdapter().getItemCount());
        }
    }
}
