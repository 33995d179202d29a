/*
 * Handles tasks_changed messages. It broadcasts that tasks are syncing, then blocks while
 * UserTasksSaver saves the user's tasks, with an update callback and TaskErrorLogger for errors. A
 * non-null result posts a notification that opens MyTasksActivity and returns SUCCESS; a null
 * result returns FAILURE and posts no notification.
 */
package com.elvotia.core.api.worker

import androidx.work.Worker
import androidx.work.Worker.WorkerResult as Result
import com.elvotia.core.R
import com.elvotia.core.common.extensions.createIntentWithBackStack
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.services.DCNotificationManager
import com.elvotia.core.submissions.tasks.MyTasksActivity
import com.elvotia.core.submissions.tasks.UserTasksSaver
import timber.log.Timber

class FCMTasksChangedWorker : Worker() {

    override fun doWork(): Result {
        BroadcastHelper.notifyTaskInSync(applicationContext)

        // The callback ignores its first argument and broadcasts the updated ids and updated model
        // ids.
        return UserTasksSaver.save(
            { _, updatedIds, updatedModelIds ->
                Timber.i("Notify Task update")
                BroadcastHelper.notifyTaskUpdate(applicationContext, updatedIds, updatedModelIds)
            }, TaskErrorLogger).blockingGet()?.let {
            val title = applicationContext.getString(R.string.tasks_refreshed_notification_title)
            val message = applicationContext.getString(R.string.tasks_refreshed_notification_message)

            DCNotificationManager.sendUpdateNotification(applicationContext, 46, title, message, intent = applicationContext.createIntentWithBackStack(MyTasksActivity::class.java))

            Result.SUCCESS
        } ?: Result.FAILURE
    }

    companion object

}
