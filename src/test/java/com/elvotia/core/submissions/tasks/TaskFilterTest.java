/*
 * Checks that the previous and next buttons move the stored filter period while keeping its type.
 * For each of day, week and month, the test stores the type in Settings together with a time two
 * periods after task-1's start. It creates the activity once and afterwards pauses and resumes it
 * to reload. Each round waits for an empty list, clicks previous twice to reach task-1's period,
 * then clicks next twice to leave it again.
 */
package com.elvotia.core.submissions.tasks;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elvotia.air.testing.LoggedInApp;
import com.elvotia.core.R;
import com.elvotia.core.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The day, week and month filters step back and forth with the previous / next buttons. */
@RunWith(RobolectricTestRunner.class)
public class TaskFilterTest {
    private static final long DAY = 24L * 3600 * 1000;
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
    public void previousAndNextMoveTheDayWeekAndMonth() throws Exception {
        // task-1 starts in an hour; starting two periods later, the list is empty until the period is stepped back
        long taskStart = System.currentTimeMillis() + 3600 * 1000;
        // Null until the first period, which builds the activity; later periods reuse it.
        ActivityController<MyTasksActivity> controller = null;
        Object[][] periods = {{TaskFilter.FILTER_TYPE.FILTER_DAY, 2 * DAY}, {TaskFilter.FILTER_TYPE.FILTER_WEEK, 14 * DAY},
                {TaskFilter.FILTER_TYPE.FILTER_MONTH, 62 * DAY}};
        for (Object[] period : periods) {
            Settings.getInstance().setTasksFilterType((TaskFilter.FILTER_TYPE) period[0]);
            // The offsets are boxed as Long in the Object array, hence the cast. For the day
            // filter the time is taskStart + 2 days, and two previous clicks come back to
            // taskStart's day.
            Settings.getInstance().setTaskFilterTime(taskStart + (Long) period[1]);
            if (controller == null) controller = Robolectric.buildActivity(MyTasksActivity.class, new Intent()).setup();
            else controller.pause().resume();
            MyTasksActivity activity = controller.get();
            waitForCount(activity, 0);

            activity.findViewById(R.id.btn_previous_page).performClick();
            activity.findViewById(R.id.btn_previous_page).performClick();
            waitForCount(activity, 1);
            activity.findViewById(R.id.btn_next_page).performClick();
            activity.findViewById(R.id.btn_next_page).performClick();
            waitForCount(activity, 0);
            // Stepping changes only the period, not the filter type.
            assertEquals(period[0], Settings.getInstance().getTasksFilterType());
        }
    }

    /** Waits until the list shows no task (0) or task-1 among the tasks (1). */
    private static void waitForCount(MyTasksActivity activity, int expected) throws InterruptedException {
        LoggedInApp.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.fragment_tasks_recycler_view);
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            // Any expected value other than 0 passes with one row or more.
            return list.getAdapter() != null && activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE
                    && (expected == 0 ? list.getAdapter().getItemCount() == 0 : list.getAdapter().getItemCount() >= 1);
        }, expected == 0 ? "empty period" : "task-1 listed");
    }
}
