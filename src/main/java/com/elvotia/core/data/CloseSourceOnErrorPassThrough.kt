/*
 * Error-mapping function that closes the captured source on any throwable and returns that same
 * closed source downstream.
 */
package com.elvotia.core.data

import io.reactivex.functions.Function
import okio.BufferedSource

internal class CloseSourceOnErrorPassThrough(private val source: BufferedSource) : Function<Throwable, BufferedSource> {
    override fun apply(throwable: Throwable): BufferedSource {
        source.close()
        return source
    }
}
