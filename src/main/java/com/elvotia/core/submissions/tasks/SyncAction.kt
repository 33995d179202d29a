/*
 * Runs once every page has been appended: it syncs the fetched tasks locally, then hands them and
 * both updated id lists to the caller.
 */
package com.elvotia.core.submissions.tasks

import com.elvotia.air.api.models.DAATask
import io.reactivex.functions.Action

internal class SyncAction(private val onSuccess : (tasks: List<DAATask>, finishedTasks: LongArray, finishedModels: LongArray) -> Unit) : Action {
    override fun run() {
        UserTasksSaver.syncTasks()
        onSuccess(UserTasksSaver.tasks, UserTasksSaver.updatedTaskIds.toLongArray(), UserTasksSaver.updatedModelIds.toLongArray())
    }

}
