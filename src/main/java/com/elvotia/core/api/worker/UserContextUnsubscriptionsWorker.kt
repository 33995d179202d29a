/*
 * Runs UserContextSaver.updateUnsubscriptions as background work once a network connection is
 * available, and asks WorkManager to retry when that call reports an error.
 */
package com.elvotia.core.api.worker

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.Worker.WorkerResult as Result
import com.elvotia.core.sync.UserContextSaver

class UserContextUnsubscriptionsWorker : Worker() {

    override fun doWork(): Result {
        var workFailed = false

        // blockingSubscribe holds this worker thread until the stream ends, so workFailed is
        // settled before it is read below; items are ignored and only an error marks failure.
        UserContextSaver.updateUnsubscriptions().blockingSubscribe({ }, {
            workFailed = true
        })

        return if (workFailed) {
            Result.RETRY
        } else {
            Result.SUCCESS
        }
    }

    companion object {
        /**
         * Each call enqueues a fresh one-time request; nothing here checks whether one is already
         * pending.
         */
        fun startIfPossible() {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val request = OneTimeWorkRequest.Builder(UserContextUnsubscriptionsWorker::class.java)
                    .setConstraints(constraints)
                    .build()

            WorkManager.getInstance().enqueue(request)
        }
    }
}
