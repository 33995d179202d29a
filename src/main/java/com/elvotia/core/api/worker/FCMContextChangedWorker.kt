package com.elvotia.core.api.worker

import androidx.work.Worker
import androidx.work.Worker.WorkerResult as Result
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.sync.UserContextSaver

/**
 * Runs for the "context_changed" push event; fails when fetching the user context yields null.
 */
class FCMContextChangedWorker : Worker() {

    override fun doWork(): Result {
        // Prevent several synchronizations
        BaseApplication.setSyncing(true)

        // Fetching context; the flag is cleared on failure too (ContextSavedLogger clears it only on success)
        return if (UserContextSaver.getAndSave(ContextSavedLogger).doFinally { BaseApplication.setSyncing(false) }.blockingGet() == null) {
            Result.FAILURE
        } else {
            Result.SUCCESS
        }
    }

}
