/*
 * Error-resume function that closes the captured source, then continues the stream with a Single
 * emitting that closed source instead of the error.
 */
package com.elvotia.core.data

import io.reactivex.Single
import io.reactivex.functions.Function
import okio.BufferedSource

internal class CloseSourceOnErrorSingle(private val source: BufferedSource) : Function<Throwable, Single<BufferedSource>> {
    override fun apply(it: Throwable): Single<BufferedSource> {
        source.close()
        return Single.just(source)
    }
}
