/*
 * Callback that logs how many context entries were received, then clears the application's syncing
 * flag.
 */
package com.elvotia.core.api.worker

import com.elvotia.core.common.application.BaseApplication
import timber.log.Timber

internal object ContextSavedLogger : (List<*>) -> Unit {

    override fun invoke(context: List<*>) {
        Timber.d("Found %d context!", context.size)

        // Stop synchronization
        BaseApplication.setSyncing(false)
    }

}
