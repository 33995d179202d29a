/*
 * Runs a document deletion off the main thread and reports the outcome in a snackbar. onPreExecute
 * shows a snackbar from DataBackgroundActions. doInBackground runs DeleteDocumentTask on the
 * stored ids, broadcasts a local refresh intent and returns the documents that could not be
 * deleted. onPostExecute then changes the snackbar text to match. The snackbar field is set in
 * onPreExecute and read in onPostExecute, so it relies on AsyncTask calling them in that order.
 */
package com.elvotia.core.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;

import com.elvotia.core.R;
import com.elvotia.core.api.servicetask.DeleteDocumentTask;
import com.elvotia.core.data.model.Document;

import java.util.List;

import timber.log.Timber;

final class DeleteDocumentsTask extends AsyncTask<String, Void, List<Document>> {
    final Context context;
    final long[] documentIds;
    private Snackbar snackbar;

    DeleteDocumentsTask(Context context, long[] documentIds) {
        this.context = context;
        this.documentIds = documentIds;
    }

    @Override
    protected List<Document> doInBackground(String... params) {
        // This stays null when any step in the try throws, and onPostExecute reports that case as
        // an unknown error.
        List<Document> failedDelete = null;
        try {
            final DeleteDocumentTask deleteDocumentTask = new DeleteDocumentTask(context, documentIds);
            deleteDocumentTask.perform();
            // refresh
            final Intent onRefreshDocuments = new Intent("INTENT_FILTER_ON_REFRESH_DOCUMENTS");
            // The broadcast is sent after perform returns and before the failed list is read, so
            // listeners refresh even when some documents were refused. If perform throws, no
            // broadcast is sent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(onRefreshDocuments);
            failedDelete = deleteDocumentTask.getFailedDelete();
        } catch (Exception e) {
            Timber.w(e, "%s while DELETE_ITEMS", e.getClass().getName());
        }
        return failedDelete;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.snackbar = DataBackgroundActions.prepareSnackbar(context);
        this.snackbar.show();
    }

    @Override
    protected void onPostExecute(List<Document> failedDelete) {
        // A null result means the delete threw, so none of the documents count as deleted.
        if (failedDelete == null) {
            this.snackbar.setText(R.string.error_unknown);
        } else if (failedDelete.isEmpty()) {
            this.snackbar.setText(R.string.delete_items_success_msg);
        } else {
            // The plural form is chosen from the number of refused documents, so a list of 3
            // failures selects the quantity string for 3.
            this.snackbar.setText(context.getResources().getQuantityString(R.plurals.submission_delete_forbidden, failedDelete.size()));
        }
    }
}
