/*
 * Singleton action that deletes stored entries by id. perform reads a List<Long> from params[0],
 * copies it into a long array and starts a new DeleteDocumentsTask with it, passing an empty
 * argument array.
 */
package com.elvotia.core.data;

import android.content.Context;

import com.elvotia.core.customisation.IAction;

import java.util.List;

public final class DeleteEntriesAction implements IAction {
    public final static DeleteEntriesAction INSTANCE;

    private DeleteEntriesAction() {
    }

    static {
        INSTANCE = new DeleteEntriesAction();
    }

    @Override
    public final void perform(Context context, Object[] params) {
        // A null element in the list throws NullPointerException when unboxed below.
        List<Long> idRowsList = (List<Long>) params[0];
        long[] idRows = new long[idRowsList.size()];

        for(int i = 0; i < idRows.length; ++i)  {
            idRows[i] = idRowsList.get(i);
        }

        DeleteDocumentsTask task = new DeleteDocumentsTask(context, idRows);
        task.execute(new String[0]);
    }
}
