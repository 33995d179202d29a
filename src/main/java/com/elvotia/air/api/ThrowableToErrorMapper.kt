package com.elvotia.air.api

/**
 * Delegates to ElvotiaApi.fromThrowableToError. The result is untyped (Any?).
 */
internal object ThrowableToErrorMapper: (Throwable) -> Any? {
    override fun invoke(throwable: Throwable): Any? {
        return ElvotiaApi.fromThrowableToError(throwable)
    }
}
