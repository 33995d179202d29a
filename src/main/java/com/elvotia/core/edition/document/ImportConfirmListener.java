/*
 * Handles a dialog button by closing the document activity and then importing the document by its
 * UUID on a background thread. If the import succeeds, it runs the EDIT_ITEM custom action with
 * the value 10 and the document id.
 */
package com.elvotia.core.edition.document;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.ImportSubmissionTask;
import com.elvotia.core.customisation.CustomActions;

class ImportConfirmListener implements DialogInterface.OnClickListener {

    private final DocumentActivity activity;

    ImportConfirmListener(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // params is the array given to execute, and its first element is the document's
                // UUID.
                String uuid = ((String[]) params)[0];
                try {
                    return new ImportSubmissionTask(activity, uuid).perform();
                } catch (ServiceException e) {
                    // A service failure becomes false, so onPostExecute skips the edit action
                    // instead of failing.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Object o) {

                if ((Boolean) o)
                    CustomActions.EDIT_ITEM.perform(activity, 10, activity.document.getId());

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The activity finishes on the UI thread before the background work starts, but
                // its reference is still used for the task context and the document id.
                activity.finish();
            }

        }.execute(new String[]{activity.document.getUuid()});

    }

}
