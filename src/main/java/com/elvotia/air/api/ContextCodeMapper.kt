package com.elvotia.air.api

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import retrofit2.HttpException
import retrofit2.Response

/**
 * Maps the response of a context subscription to its HTTP status; an unsuccessful status is an error.
 */
internal object ContextCodeMapper : Function<Response<Void>, ObservableSource<Int>> {
    override fun apply(response: Response<Void>): ObservableSource<Int> {
        return if (response.isSuccessful) Observable.just(response.code()) else Observable.error(HttpException(response))
    }
}
