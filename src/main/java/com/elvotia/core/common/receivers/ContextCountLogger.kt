/*
 * Callback that logs, at debug level, how many context entries a list holds.
 */
package com.elvotia.core.common.receivers

import timber.log.Timber

internal object ContextCountLogger : Function1<List<String>, Unit> {
    override operator fun invoke(context: List<String>) {
        Timber.d("Found %d context!", context.size)
    }
}
