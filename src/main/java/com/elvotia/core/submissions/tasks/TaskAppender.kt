/*
 * Appends each fetched page's tasks, in arrival order, to UserTasksSaver's current list.
 */
package com.elvotia.core.submissions.tasks

import com.elvotia.air.api.models.DAATask

internal object TaskAppender : (List<DAATask>) -> Unit {
    override fun invoke(taskArray: List<DAATask>) {
        UserTasksSaver.tasks.addAll(UserTasksSaver.tasks.size, taskArray)
    }

}
