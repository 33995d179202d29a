package com.elvotia.core.api.worker

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import com.elvotia.air.events.ElvotiaAirEvents

object WorkerStarter {
    /**
     * The tag defaults to the class's simple name, so each worker class has its own tag for
     * deduplication.
     */
    fun startUniqueWorker(workerClass: Class<out Worker>, workerTag: String = workerClass.simpleName) {
        val uniqueWorkerStatus = WorkManager.getInstance().getStatusesByTag(workerTag).value

        // A new request is enqueued when the status list is null or empty, or its first entry has
        // finished. Only an unfinished first entry skips the start.
        if (uniqueWorkerStatus?.getOrNull(0)?.state?.isFinished == false) {
            return
        }

        ElvotiaAirEvents.log("WORKER_START", workerTag)

        val workRequest = OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(workerTag)
                .build()

        WorkManager.getInstance().enqueue(workRequest)
    }
}
