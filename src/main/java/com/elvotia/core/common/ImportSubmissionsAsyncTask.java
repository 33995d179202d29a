package com.elvotia.core.common;

import android.os.AsyncTask;

import com.elvotia.core.R;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.ImportSubmissionTask;
import com.elvotia.core.common.helpers.BroadcastHelper;

/**
 * # ImportSubmissionsAsyncTask
 *
 * AsyncTask used to import submissions and refresh the screen
 */
class ImportSubmissionsAsyncTask extends AsyncTask<String[], Void, Boolean> {
    final BaseActivity activity;

    /**
     * Class constructor
     *
     * @param a The callback activity
     */
    ImportSubmissionsAsyncTask(BaseActivity a) {
        activity = a;
    }

    /**
     * Execute the AsyncTask.
     * Import the submissions one by one
     */
    @Override
    protected Boolean doInBackground(String[]... param) {
        boolean result = true;
        try {
            // Imports run in input order. The first ServiceException stops the loop, so later form
            // ids are skipped while earlier imports remain.
            for (String formApiId : param[0]) {
                new ImportSubmissionTask(activity, formApiId).perform();
            }
        } catch (ServiceException e) {
            result = false;
        }
        return result;
    }

    /**
     * Inform the user and notify that the documents have been updated
     */
    @Override
    protected void onPostExecute(Boolean success) {
        // No single document id is given. The message and the broadcast go out only when every
        // import succeeded.
        if (success) {
            activity.inform(activity.getString(R.string.update_done));
            BroadcastHelper.notifyDocumentUpdate(activity, null);
        }
    }
}
