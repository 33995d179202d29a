/*
 * Saves incoming submissions on the io scheduler while leaving out the document open on screen.
 * Both the filtered list and the full list go to the save observable.
 */
package com.elvotia.core.sync

import android.app.Activity
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.edition.document.DocumentActivity
import io.reactivex.schedulers.Schedulers

internal class OpenDocumentFilterTask(
    private val submissions: List<DAASubmission>,
    private val activity: Activity
) : Runnable {

    override fun run() {
        // Leave out the submission of the document currently open in the activity
        val filtered = ArrayList<DAASubmission>()
        for (submission in submissions) {
            // Keeps only submissions whose id differs from the document uuid; the activity must be
            // a DocumentActivity, or the cast throws.
            if (submission.id != (activity as DocumentActivity).documentUuid) {
                filtered.add(submission)
            }
        }
        AssignedSubmissionsSaver.createSaveObservable(filtered, submissions)
            .subscribeOn(Schedulers.io())
            .subscribe()
    }
}
