/*
 * Returns a submission's id, typed as a nullable Any.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission

internal object SubmissionIdSelector : (DAASubmission) -> Any? {
    override fun invoke(submission: DAASubmission): Any? = submission.id
}
