/*
 * Opens MyTasksActivity from the given context, optionally flagged to run in a new task.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.submissions.tasks.MyTasksActivity;

public final class OpenMyTasksAction implements IAction {
    public static final OpenMyTasksAction instance = new OpenMyTasksAction();

    private OpenMyTasksAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        Intent i = new Intent(context, MyTasksActivity.class);
        // a single true parameter asks for a new task
        if (parameters != null && parameters.length == 1 && parameters[0] instanceof Boolean && (boolean) parameters[0]) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(i);
    }
}
