package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.data.ApiDataRepository
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * One page of assigned submissions: reduce gets its submissions, then the next page is chained
 * while nextPage is positive; after the last page, cb gives the stream that saves them.
 */
internal class SubmissionPageLoader(
    private val reduce: (List<DAASubmission>) -> Unit,
    private val cb: () -> Observable<DAASubmissionArray>
) : Function<DAASubmissionArray, Observable<DAASubmissionArray>> {

    override fun apply(array: DAASubmissionArray): Observable<DAASubmissionArray> {
        reduce(array.submissions)
        if (array.totalPages > 0) {
            val page = if (array.nextPage > 0) array.nextPage - 1 else array.totalPages - 1
            BroadcastHelper.broadcastAssignedSubmissionsSyncProgress(page, array.totalPages)
        }
        return if (array.nextPage > 0) {
            with(AssignedSubmissionsSaver) {
                ApiDataRepository.getAssignedSubmissions(array.nextPage).chain(reduce, cb)
            }
        } else {
            cb()
        }
    }
}
