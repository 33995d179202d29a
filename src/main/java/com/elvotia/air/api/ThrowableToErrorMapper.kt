/*
 * Function-object form of the Throwable-to-DAAError conversion, usable wherever such a mapping is
 * expected.
 */
package com.elvotia.air.api

import com.elvotia.air.api.models.DAAError

/**
 * Delegates to ElvotiaApi.fromThrowableToError.
 */
internal object ThrowableToErrorMapper: (Throwable) -> DAAError {
    override fun invoke(throwable: Throwable): DAAError {
        return ElvotiaApi.fromThrowableToError(throwable)
    }
}
