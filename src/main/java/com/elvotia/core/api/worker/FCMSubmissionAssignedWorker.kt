/*
 * Handles submission_assigned messages. It sets the syncing flag and blocks while assigned
 * submissions are saved. It then clears the flag and refreshes the drawer counter, whatever the
 * outcome.
 */
package com.elvotia.core.api.worker

import androidx.work.Worker
import androidx.work.Worker.WorkerResult as Result
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.sync.AssignedSubmissionsSaver

class FCMSubmissionAssignedWorker : Worker() {

    override fun doWork(): Result {
        // Prevent to start synchronization
        BaseApplication.setSyncing(true)

        // doFinally runs its cleanup on success and on error alike; a null result maps to FAILURE
        // and any value maps to SUCCESS.
        return AssignedSubmissionsSaver.save().doFinally {
            BaseApplication.setSyncing(false)
            BroadcastHelper.notifyDrawerCounterUpdate(applicationContext)
        }.blockingGet()?.let { Result.SUCCESS } ?: Result.FAILURE
    }

}
