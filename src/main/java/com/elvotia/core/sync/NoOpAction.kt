/*
 * A function object that does nothing, for callers that need a no-argument callback.
 */
package com.elvotia.core.sync

internal object NoOpAction : () -> Unit {

    override fun invoke() = Unit
}
