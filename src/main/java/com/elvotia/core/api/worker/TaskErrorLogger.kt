/*
 * Error callback that logs the throwable through Timber; FCMTasksChangedWorker passes it to
 * UserTasksSaver.
 */
package com.elvotia.core.api.worker

import timber.log.Timber

internal object TaskErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        Timber.e(error)
    }

}
