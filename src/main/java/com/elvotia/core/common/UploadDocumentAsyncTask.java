package com.elvotia.core.common;

import android.os.AsyncTask;

import com.elvotia.core.api.servicetask.UploadDocumentTask;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.data.model.Document;

import timber.log.Timber;

/**
 * # UploadDocumentAsyncTask
 *
 * AsyncTask used to upload a document.
 */
class UploadDocumentAsyncTask extends AsyncTask<Void, Void, Boolean>
{
    final BaseActivity activity;
    final Document document;

    /**
     * Class constructor
     *
     * @param a
     *            The callback activity
     * @param d
     *            The document to upload
     */
    UploadDocumentAsyncTask(BaseActivity a, Document d)
    {
        activity = a;
        document = d;
    }

    /**
     * Execute the AsyncTask
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // Any exception from the upload, checked or not, is logged and turned into false, so
            // the task always reaches onPostExecute.
            return new UploadDocumentTask(document.getId(), true).call();
        }
        catch (Exception e)
        {
            Timber.e(e, "Exception while displayDelOnBODialog");
            return false;
        }
    }

    /**
     * Notify that the document has been updated
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        // The update is broadcast whether the upload returned true or false.
        BroadcastHelper.notifyDocumentUpdate(activity, document.getId());
    }
}
