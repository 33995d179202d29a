/*
 * RxJava consumer that saves each received source under the captured URL and passes the string
 * that saveSource returns to the callback.
 */
package com.elvotia.core.data

import io.reactivex.functions.Consumer
import okio.BufferedSource

internal class SourceParseConsumer(private val callback: (String) -> Unit, private val url: String) : Consumer<BufferedSource> {
    override fun accept(source: BufferedSource) = callback(ApiDataRepository.saveSource(source, url))
}
