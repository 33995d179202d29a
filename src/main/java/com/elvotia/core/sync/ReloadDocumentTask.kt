/*
 * Saves a batch of submissions, then refreshes the open document. The activity enters its waiting
 * state first and saving runs on the io scheduler. The block handed to the saver posts
 * reloadDocument back to the UI thread.
 */
package com.elvotia.core.sync

import android.app.Activity
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.edition.document.DocumentActivity
import io.reactivex.schedulers.Schedulers

internal class ReloadDocumentTask(
    private val activity: Activity,
    private val submissions: List<DAASubmission>
) : Runnable {

    override fun run() {
        (activity as DocumentActivity).showWaitingState()
        AssignedSubmissionsSaver.createSaveObservable(submissions) {
            activity.runOnUiThread { activity.reloadDocument() }
        }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }
}
