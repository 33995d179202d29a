/*
 * Imports one search-result submission in the background and then opens it read-only. onPreExecute
 * sets the activity's downloading flag and shows that row's loading indicator. doInBackground runs
 * the import and looks the document up by submission id. onPostExecute clears the flag, then
 * either ends that row's loading state and opens the document, or clears every row's loading
 * state.
 */
package com.elvotia.core.submissions.search;

import android.os.AsyncTask;

import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.ImportSubmissionTask;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;

import timber.log.Timber;

class SubmissionImportTask extends AsyncTask<Void, Void, Document> {


    final SearchResultActivity activity;
    final DAASubmission submission;

    SubmissionImportTask(SearchResultActivity activity, DAASubmission submission) {
        this.activity = activity;
        this.submission = submission;
    }

    @Override
    protected Document doInBackground(Void... voids) {

        ImportSubmissionTask task = new ImportSubmissionTask(activity, submission.getId());
        boolean importOk;

        try {
            importOk = task.perform();
        } catch (ServiceException se) {
            Timber.i(se);
            importOk = false;
        }
        // A null result covers both a failed import and a document that cannot be found locally
        // afterwards.
        return importOk ? DocumentDAO.getInstance().findByUuid(submission.getId()) : null;
    }

    @Override
    protected void onPostExecute(Document doc) {

        activity.downloading = false;

        if (doc != null) {
            activity.adapter.finishLoading(doc.getUuid());
            CustomActions.READONLY_ITEM.perform(activity, 1221, doc.getId(), Boolean.TRUE);
        } else {
            activity.adapter.clearLoadingStates();
        }
    }

    @Override
    protected void onPreExecute() {
        activity.downloading = true;
        activity.adapter.startLoading(submission.getId());
    }
}
