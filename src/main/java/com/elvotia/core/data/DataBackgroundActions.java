package com.elvotia.core.data;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;

import com.elvotia.core.R;
import com.elvotia.core.customisation.IAction;

/**
 * Data actions run in the background from the UI: deleting documents (params[0] is the List<Long>
 * of document ids) and clearing all data.
 */
public final class DataBackgroundActions {

    /**
     * Deletes the documents whose ids are in params[0], through a DeleteDocumentsTask.
     */
    public static final IAction DELETE_ITEMS = DeleteEntriesAction.INSTANCE;

    /**
     * Clears all data through the background task service.
     */
    public static final IAction CLEAR_ALL_DATA = ClearAllDataAction.INSTANCE;

    private DataBackgroundActions() {
    }

    /**
     * Snackbar telling the user the documents are being deleted; its text is replaced by the
     * result once the delete ends. Null when the context is not an activity.
     */
    @Nullable
    public static Snackbar prepareSnackbar(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return Snackbar.make(((Activity) context).findViewById(android.R.id.content),
                R.string.delete_item_msg, Snackbar.LENGTH_LONG);
    }
}
