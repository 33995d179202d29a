/*
 * Wraps the shared submission list in a no-argument function that passes it to
 * saveSubmissionArray, used as the page loader's callback.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import io.reactivex.Observable

internal class SaveArrayAction(private val list: MutableList<DAASubmission>) :
    () -> Observable<DAASubmissionArray> {
    override fun invoke(): Observable<DAASubmissionArray> =
        AssignedSubmissionsSaver.saveSubmissionArray(list)
}
