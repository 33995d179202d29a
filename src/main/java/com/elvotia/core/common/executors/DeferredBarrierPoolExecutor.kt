/*
 * Keeps one DeferredBarrierExecutor per task code, so commands debounce only against others with
 * the same code, each code on its own thread.
 */
package com.elvotia.core.common.executors

import java.util.concurrent.TimeUnit

class DeferredBarrierPoolExecutor(private val timeout: Long, private val timeUnit: TimeUnit = TimeUnit.SECONDS) {
    private val executors = hashMapOf<String, DeferredBarrierExecutor>()

    fun execute(taskCode: String, command: () -> Unit) {
        executors.getOrPut(taskCode) {
            DeferredBarrierExecutor(timeout, timeUnit, "Thread-$taskCode")
        }.execute(command)
    }
}
