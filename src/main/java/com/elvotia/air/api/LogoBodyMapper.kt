package com.elvotia.air.api

import io.reactivex.functions.Function
import okhttp3.ResponseBody
import okio.BufferedSource
import retrofit2.HttpException
import retrofit2.Response

/**
 * Opens the body of a custom app file response for reading; a failed or empty response is an error.
 */
internal object LogoBodyMapper : Function<Response<ResponseBody>, BufferedSource> {
    override fun apply(response: Response<ResponseBody>): BufferedSource {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            throw HttpException(response)
        }
        return body.source()
    }
}
