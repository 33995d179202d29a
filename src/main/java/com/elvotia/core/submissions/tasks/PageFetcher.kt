/*
 * Drives paged fetching. Each page's tasks go to the callback, and then the next page is requested
 * and handled the same way until no page remains.
 */
package com.elvotia.core.submissions.tasks

import com.elvotia.air.api.models.DAATask
import com.elvotia.air.api.models.DAATaskArray
import com.elvotia.core.data.ApiDataRepository
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class PageFetcher(private val callback: (List<DAATask>) -> Unit,
                           private val minTimestamp: Long,
                           private val futureTimestamp: Long) : Function<DAATaskArray, Observable<DAATaskArray>> {
    override fun apply(page: DAATaskArray): Observable<DAATaskArray> {
        callback(page.tasks)

        // A nextPage of zero or less marks the last page. Returning empty there lets the concatMap
        // chain complete without emitting any page.
        return if (page.nextPage > 0) {
            UserTasksSaver.fetchAllPages(ApiDataRepository.getTasks(minTimestamp, futureTimestamp, page.nextPage),
                       minTimestamp,
                       futureTimestamp,
                       callback)
        } else {
            Observable.empty()
        }
    }

}
