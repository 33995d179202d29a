/*
 * Walks through paged user results. Each page's users go to the callback first; then a positive
 * nextPage fetches that page and chains the same callback, while zero or a negative value
 * completes with an empty Observable.
 */
package com.elvotia.core.data

import com.elvotia.air.api.models.DAAUser
import com.elvotia.air.api.models.DAAUsers
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class UsersPageMapper(private val callback: (List<DAAUser>) -> Unit) : Function<DAAUsers, Observable<DAAUsers>> {
    override fun apply(array: DAAUsers): Observable<DAAUsers> {
        callback(array.users)
        return if (array.nextPage > 0)
            with(ApiDataRepository) { getUsers(array.nextPage).chain(callback) }
        else
            Observable.empty()
    }
}
