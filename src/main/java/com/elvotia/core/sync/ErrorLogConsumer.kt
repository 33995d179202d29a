/*
 * A stateless RxJava error handler whose private constructor means every caller reuses the one
 * companion instance.
 */
package com.elvotia.core.sync

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Only logs the error.
 */
internal class ErrorLogConsumer private constructor() : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error)
    }

    companion object {
        val instance = ErrorLogConsumer()
    }
}
