/*
 * Acts as an Observable source that emits no arrays, only completion. Once
 * handleUnassignedSubmissions calls back, every other submission is saved, onComplete runs,
 * getMissingListItems is called and the emitter completes.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class SubmissionSyncSubscriber(
    private val unassignedSubmissions: List<DAASubmission>,
    private val submissions: List<DAASubmission>,
    private val onComplete: () -> Unit
) : ObservableOnSubscribe<DAASubmissionArray> {

    override fun subscribe(emitter: ObservableEmitter<DAASubmissionArray>) {
        // Once unassigned submissions are handled, save the others and complete the stream
        AssignedSubmissionsSaver.handleUnassignedSubmissions(unassignedSubmissions, {
            for (submission in submissions) {
                AssignedSubmissionsSaver.saveSubmission(submission)
            }
            // onComplete and getMissingListItems run before emitter.onComplete, so subscribers see
            // completion only after both return.
            onComplete()
            AssignedSubmissionsSaver.getMissingListItems()
            emitter.onComplete()
        })
    }
}
