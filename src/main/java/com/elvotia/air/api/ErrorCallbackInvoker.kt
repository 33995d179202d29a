/*
 * Runs the given callback only when the received Throwable is non-null.
 */
package com.elvotia.air.api

internal class ErrorCallbackInvoker(private val callback: () -> Unit) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        throwable?.let {
            callback()
        }
    }

}
