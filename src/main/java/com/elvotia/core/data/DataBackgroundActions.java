package com.elvotia.core.data;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;

import com.elvotia.core.R;
import com.elvotia.core.customisation.IAction;

/**
 * The data actions that run in the background: clearing all data, deleting documents.
 */
public enum DataBackgroundActions {
    /** No arguments. */
    CLEAR_ALL_DATA(ClearAllDataAction.INSTANCE),
    /** args[0]: the List<Long> of document ids. */
    DELETE_ITEMS(DeleteEntriesAction.INSTANCE);

    private final IAction action;

    DataBackgroundActions(IAction action) {
        this.action = action;
    }

    public void perform(Context context, Object... args) {
        action.perform(context, args);
    }

    /**
     * A "please wait" snackbar over the activity's content, kept until the action sets its result
     * text; null when the context is not an activity.
     */
    @Nullable
    public static Snackbar prepareSnackbar(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return Snackbar.make(((Activity) context).findViewById(android.R.id.content), R.string.please_wait, Snackbar.LENGTH_INDEFINITE);
    }
}
