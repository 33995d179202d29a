package com.elvotia.core.submissions.tasks;

import android.app.Activity;

import com.elvotia.air.api.models.DAATask;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Success callback of the refresh. The tasks are already saved locally when it runs (on a
 * background thread), so it only ends the refresh on the main thread; the host then reloads the
 * list.
 */
public final class TaskListCallback implements Function3<List<DAATask>, long[], long[], Unit> {
    public final UserTasksFragment fragment;

    public TaskListCallback(UserTasksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(List<DAATask> tasks, long[] updatedTaskIds, long[] updatedModelIds) {
        // Nothing is shown when the fragment has no activity.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> fragment.onRefreshComplete());
        }
        return Unit.INSTANCE;
    }
}
