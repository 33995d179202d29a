/*
 * Runs DeleteDocumentTask for a set of document ids off the main thread and reports the outcome on
 * a snackbar. onPreExecute shows the snackbar, and doInBackground performs the deletion and
 * returns the documents that were refused. onPostExecute broadcasts a refresh and sets the
 * snackbar text. The context is held weakly; once it has been collected, each step is skipped and
 * an empty list is returned.
 */
package com.elvotia.core.api.servicetask

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.design.widget.Snackbar
import android.support.v4.content.LocalBroadcastManager

import com.elvotia.core.R
import com.elvotia.core.api.exception.ServiceException
import com.elvotia.core.data.DataBackgroundActions
import com.elvotia.core.data.model.Document

import java.lang.ref.WeakReference

import timber.log.Timber

class DeleteDocumentAsyncTask(context: Context, private val documentIds: LongArray) :
        AsyncTask<Void, Void, List<Document>>() {

    private val contextRef: WeakReference<Context> = WeakReference(context)
    private var snackbar: Snackbar? = null
    private var deleteFailed = false

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.apply {
            snackbar = DataBackgroundActions.prepareSnackbar(this)?.also { it.show() }
        }
    }

    override fun doInBackground(vararg arg: Void?): List<Document> {
        contextRef.get()?.also {
            val task = DeleteDocumentTask(it, documentIds)
            try {
                task.perform()
                // These are the documents that perform refused because they are assigned to the
                // current user.
                return task.failedDelete
            } catch (e: ServiceException) {
                Timber.e(e, "Failed to delete Documents")
                // When perform throws, none of the documents is treated as deleted, so
                // onPostExecute reports every requested id as failed.
                deleteFailed = true
            }
        }
        // This is reached when the context is gone or the delete threw; the list alone cannot tell
        // that from success, which is why deleteFailed is kept.
        return emptyList<Document>()
    }

    override fun onPostExecute(failedDocuments: List<Document>) {
        super.onPostExecute(failedDocuments)
        contextRef.get()?.also {
            // The refresh is broadcast whether or not the deletion succeeded.
            val intent = Intent("INTENT_FILTER_ON_REFRESH_DOCUMENTS")
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)

            if (deleteFailed || failedDocuments.isNotEmpty()) {
                // Example: with 5 ids and 2 refused, count is 2. If perform threw, count is 5.
                val count = if (deleteFailed) documentIds.size else failedDocuments.size
                snackbar?.setText(it.getResources().getQuantityString(R.plurals.submission_delete_forbidden, count))
            } else {
                snackbar?.setText(R.string.delete_items_success_msg)
            }
        }
    }
}
