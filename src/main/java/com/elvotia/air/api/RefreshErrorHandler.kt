package com.elvotia.air.api

import io.reactivex.functions.Consumer

/**
 * Hands the error of a token refresh to the caller's callback.
 */
internal class RefreshErrorHandler(private val cb: (Throwable) -> Unit) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        cb(throwable)
    }
}
