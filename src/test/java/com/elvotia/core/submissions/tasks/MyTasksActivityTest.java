/*
 * Drives MyTasksActivity under Robolectric against a fresh LoggedInApp per test and checks how
 * tasks are listed, started and filtered. The first test sets the filter type in the Settings
 * singleton and builds the activity. It waits for the progress view to hide and the adapter to
 * reach the expected count, opens the first row's detail dialog and presses start. It then changes
 * the stored filter and pauses and resumes the activity so the list reloads. The second test calls
 * TaskDAO directly with NFCModel filters built in code, and edits a Line to show that a
 * multi-value answer still matches.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My tasks lists the synced tasks of the chosen period; starting one opens its document and marks it in progress. */
@RunWith(RobolectricTestRunner.class)
public class MyTasksActivityTest {
    /**
     * One day in milliseconds (86,400,000), added to System.currentTimeMillis() to place the
     * filter day.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private LoggedInApp app;

    @Before
    public void setUp() throws Exception {
        app = LoggedInApp.start();
    }

    @After
    public void tearDown() {
        // Runs after each test, also when the test fails, so the app started in setUp is always
        // stopped.
        app.stop();
    }

    private static RecyclerView list(MyTasksActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fragment_tasks_recycler_view);
        // No window lays the view out under Robolectric, so the RecyclerView is measured and laid
        // out by hand at a fixed 480×1600. Only then does it bind row holders, so
        // findViewHolderForAdapterPosition gives a row instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void listsTasksByPeriodAndStartsOne() throws Exception {
        // the query ends before the list page is laid out: the page shows its tasks once it is
        Settings.getInstance().setTasksFilterType(TaskFilter.FILTER_TYPE.FILTER_ALL);
        ActivityController<MyTasksActivity> controller = Robolectric.buildActivity(MyTasksActivity.class, new Intent())
                .create().start().postCreate(null).resume();
        // A hidden progress view is taken as the sign that loading has ended.
        LoggedInApp.waitFor(() -> controller.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE, "tasks loaded");
        controller.visible();
        // With FILTER_ALL the app's data yields two tasks.
        LoggedInApp.waitFor(() -> list(controller.get()).getAdapter().getItemCount() == 2, "all tasks listed");

        MyTasksActivity activity = controller.get();
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the click's posted work, including the fragment transaction that adds the detail
        // dialog, so findFragmentByTag can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_detail_task");
        detail.getDialog().findViewById(R.id.start_task).performClick();

        // getNextStartedActivity returns the recorded intent; Robolectric does not launch it.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        Task first = TaskDAO.getInstance().getAllTasks().get(0);
        // Starting the task has stored its status as in_progress; the test takes the first task
        // from getAllTasks as the one shown in row 0.
        assertEquals("in_progress", first.getStatus());

        // a day three days ahead holds none of the user's two tasks (starting in 1 h; due in 1 day)
        Settings.getInstance().setTasksFilterType(TaskFilter.FILTER_TYPE.FILTER_DAY);
        Settings.getInstance().setTaskFilterTime(System.currentTimeMillis() + 3 * DAY);
        // The test relies on resume to reload the list with the Settings values set just above.
        controller.pause().resume();
        LoggedInApp.waitFor(() -> list(activity).getAdapter().getItemCount() == 0, "no task that day");
    }

    @Test
    public void filterTagOnAMultipleChoiceList() {
        // the assigned inspection picked the equipment type 203: a filter tag holds it on 203, not on 20
        Task inspection = TaskDAO.getInstance().findByPrimaryKey(DocumentDAO.getInstance().findByUuid("3f1c2a10-6b1e-4c3a-9a51-0d2c7e5b9a01").getTaskId());
        // The filter names structure 10 and, under each field name, a list of chosen item ids.
        NFCModel filter = new NFCModel();
        filter.getSubmission().setStructureId(10L);
        filter.getSubmission().setItems(new HashMap<>(Collections.singletonMap("equipment_type", Arrays.asList(203L))));
        assertTrue(TaskDAO.getInstance().isTaskInFilter(filter, inspection));
        filter.getSubmission().setItems(new HashMap<>(Collections.singletonMap("equipment_type", Arrays.asList(20L))));
        // 20 is a prefix of 203 but must not match, so the comparison is on whole ids.
        assertFalse(TaskDAO.getInstance().isTaskInFilter(filter, inspection));

        // once it has picked two equipment types, the tag on 203 still lists it
        Line picked = LineDAO.getInstance().findByDocumentIdAndFieldId(inspection.getDocument().getId(), StructureFieldDAO.getInstance().findByStructureIdVersionAndName(10L, 3, "equipment_type").getId());
        // Two choices are stored as one comma-separated value.
        picked.setValue("201,203");
        LineDAO.getInstance().update(picked);
        filter.getSubmission().setItems(new HashMap<>(Collections.singletonMap("equipment_type", Arrays.asList(203L))));
        // Exactly one task must come back from the filtered query, which uses the status filter
        // currently held in Settings.
        assertEquals(1, TaskDAO.getInstance().getAllTasks(1L, 1L, filter, Settings.getInstance().getTaskStatusFilter(), null).size());
    }
}
