/*
 * Imports a batch of search results on a background thread, one submission at a time, while a
 * horizontal progress dialog counts finished imports. onPreExecute locks the screen orientation
 * and shows the dialog. doInBackground imports each selected adapter position and marks the stored
 * document and its downloaded details as saved on the server. onPostExecute reports failure,
 * dismisses the dialog, restores sensor orientation and refreshes the list.
 */
package com.elvotia.core.submissions.search;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.R;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.ImportSubmissionTask;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;

import java.util.List;

import timber.log.Timber;

class BulkImportTask extends AsyncTask<Void, Integer, Boolean> {

    final SearchResultActivity activity;
    final ProgressDialog progressDialog;
    /**
     * Adapter positions, as Integer values, of the submissions to import; its size sets the dialog
     * maximum.
     */
    final List submissionIndices;

    BulkImportTask(SearchResultActivity activity, ProgressDialog progressDialog, List submissionIndices) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.submissionIndices = submissionIndices;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        boolean importOk;
        // Imports run in list order and stop at the first failure; documents handled before it
        // keep their saved-on-server flag, and false is returned.
        for (int i = 0; i < submissionIndices.size(); i++) {
            DAASubmission submission = activity.adapter.getItem((Integer) submissionIndices.get(i));
            ImportSubmissionTask task = new ImportSubmissionTask(activity, submission.getId());
            try {
                importOk = task.perform();
            } catch (ServiceException se) {
                Timber.i(se);
                importOk = false;
            }
            // A successful service call is not enough: the document must also be found locally by
            // the submission id, or the whole batch reports failure.
            Document doc = DocumentDAO.getInstance().findByUuid(submission.getId());
            if ((!importOk) || (doc == null)) {
                return false;
            }
            List<Document> details = DocumentDAO.getInstance().findDetails(doc.getId());

            // Only details in DOWNLOADED status are flagged; details in other states are left
            // unchanged.
            for (Document dtl : details) {
                if (dtl.getStatus() == Document.DocumentStatusEnum.DOWNLOADED) {
                    dtl.setSavedOnServer(true);
                    DocumentDAO.getInstance().update(dtl);
                }
            }
            doc.setSavedOnServer(true);
            DocumentDAO.getInstance().update(doc);
            // Progress is the count of finished imports, so with three indices the bar reads 1, 2,
            // then 3 of a maximum of 3.
            publishProgress(i + 1);
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        OrientationHelper.lockScreenOrientation(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(submissionIndices.size());
        progressDialog.setTitle(activity.getString(R.string.dm_status_running));
        // A null percent format hides the percentage text, leaving only the count; the dialog is
        // not cancelable, so it stays until onPostExecute dismisses it.
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean importOk) {
        if (!importOk) {
            Toast.makeText(activity, activity.getString(R.string.search_error_msg), Toast.LENGTH_LONG).show();
        }
        progressDialog.dismiss();
        // Undoes the orientation lock taken in onPreExecute, whatever the outcome.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        activity.adapter.notifyDataSetChanged();
        activity.progressBar.setVisibility(View.INVISIBLE);
    }
}
