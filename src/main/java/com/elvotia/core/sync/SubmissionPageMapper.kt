/*
 * Walks paged broadcast submission results: each page's submissions go to onPage. While nextPage
 * is positive, the next page is fetched and chained with the same broadcast id and callback.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.core.data.ApiDataRepository
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class SubmissionPageMapper(
    private val onPage: (List<DAASubmission>) -> Unit,
    private val broadcastId: Long
) : Function<DAASubmissionArray, Observable<DAASubmissionArray>> {

    override fun apply(array: DAASubmissionArray): Observable<DAASubmissionArray> {
        onPage(array.submissions)
        // For example, nextPage 3 fetches page 3, while nextPage 0 ends the chain with an empty
        // observable.
        return if (array.nextPage > 0) {
            with(BroadcastSubmissionsSaver) {
                ApiDataRepository.getBroadcastSubmissions(array.nextPage, broadcastId).chain(broadcastId, onPage)
            }
        } else {
            Observable.empty()
        }
    }
}
