/*
 * Kotlin error callback for the task refresh. It ignores the error's details and, while the
 * fragment still has an activity, shows the no-network message on the UI thread, then returns
 * Unit.
 */
package com.elvotia.core.submissions.tasks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UserTasksErrorHandler implements Function1 {
    public final UserTasksFragment fragment;

    @Override
    public final Object invoke(Object error) {
        final UserTasksFragment fragment = this.fragment;
        Throwable throwable = (Throwable) error;

        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(() -> fragment.showNoNetworkError());
        }
        return Unit.INSTANCE;
    }

    public UserTasksErrorHandler(UserTasksFragment fragment) {
        this.fragment = fragment;
    }
}
