package com.elvotia.core.common;

import android.os.AsyncTask;

import com.elvotia.core.R;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.DeleteDocumentTask;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;

import java.util.List;

/**
 * # DeleteSingleDocumentAsyncTask
 *
 * AsyncTask used to remove a document. If one, the document is deleted.
 */
class DeleteSingleDocumentAsyncTask extends AsyncTask<String, Void, List<Document>> {
    final BaseActivity activity;
    private boolean deleteFailed;

    /**
     * Class constructor
     *
     * @param a The callback activity
     */
    DeleteSingleDocumentAsyncTask(BaseActivity a) {
        activity = a;
    }

    /**
     * Execute the AsyncTask.
     * Remove one document.
     */
    @Override
    protected List<Document> doInBackground(String... params) {
        try {
            // Only the first uuid is used; any others passed to execute are ignored.
            AbstractModel doc = DocumentDAO.getInstance().findByUuid(params[0]);
            if (null != doc) {
                DeleteDocumentTask task = new DeleteDocumentTask(activity, new long[]{doc.getId()});
                task.perform();
                // The documents the service task could not delete. A null or empty list is
                // reported below as a full success.
                return task.getFailedDelete();
            }
        } catch (ServiceException e) {
            deleteFailed = true;
        }

        // Reached when the uuid matches no stored document or the delete throws a
        // ServiceException. Only the first case is reported as done.
        return null;
    }

    /**
     * Inform the user of the deletion result
     */
    @Override
    protected void onPostExecute(List<Document> failedDeleteDocuments) {
        if (!deleteFailed && (failedDeleteDocuments == null || failedDeleteDocuments.isEmpty())) {
            activity.inform(activity.getString(R.string.submission_delete_done));
        } else {
            // The plural form depends on how many documents failed. For example, one failure picks
            // the singular message.
            int failedCount = failedDeleteDocuments == null ? 1 : failedDeleteDocuments.size();
            activity.inform(activity.getResources().getQuantityString(R.plurals.submission_delete_forbidden, failedCount));
        }
    }
}
