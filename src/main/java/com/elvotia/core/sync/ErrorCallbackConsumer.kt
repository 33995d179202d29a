/*
 * Logs each error through Timber, then passes the same Throwable to the supplied callback.
 */
package com.elvotia.core.sync

import io.reactivex.functions.Consumer
import timber.log.Timber

internal class ErrorCallbackConsumer(private val callback: (Throwable) -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.e(t)
        callback(t)
    }
}
