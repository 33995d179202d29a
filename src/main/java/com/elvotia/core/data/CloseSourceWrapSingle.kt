/*
 * Flat-map function that ignores its input, closes the captured source, and emits that same closed
 * source as a Single.
 */
package com.elvotia.core.data

import io.reactivex.Single
import io.reactivex.functions.Function
import okio.BufferedSource

internal class CloseSourceWrapSingle(private val source: BufferedSource) : Function<BufferedSource, Single<BufferedSource>> {
    override fun apply(it: BufferedSource): Single<BufferedSource> {
        source.close()
        return Single.just(source)
    }
}
