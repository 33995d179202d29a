package com.elvotia.air.api

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import retrofit2.HttpException
import retrofit2.Response

/**
 * Maps the response of a context unsubscription to its HTTP status. A 404 means the context is
 * already gone on the server, so it counts as done; any other unsuccessful status is an error.
 */
internal object UnsubscribeCodeMapper : Function<Response<Void>, ObservableSource<Int>> {
    override fun apply(response: Response<Void>): ObservableSource<Int> {
        return if (response.isSuccessful || response.code() == 404) Observable.just(response.code()) else Observable.error(HttpException(response))
    }
}
