/*
 * Ignores the value that save emits, since results reach callers through SyncAction.
 */
package com.elvotia.core.submissions.tasks

import com.elvotia.air.api.models.DAATaskArray
import io.reactivex.functions.Consumer

internal object SuccessConsumer : Consumer<DAATaskArray> {
    override fun accept(arrayTasks: DAATaskArray?) {
    }

}
