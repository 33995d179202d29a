package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import io.reactivex.functions.Consumer

/**
 * Saves again a submission requested for a locally modified document that is no longer assigned.
 */
internal class SubmissionRefreshConsumer private constructor() : Consumer<DAASubmission> {
    override fun accept(submission: DAASubmission) {
        AssignedSubmissionsSaver.saveSubmission(submission)
    }

    companion object {
        val instance = SubmissionRefreshConsumer()
    }
}
