/*
 * Debounces commands: each execute drops any command still waiting and schedules the new one after
 * the timeout on one lazily started background thread, so only the last call of a burst runs.
 */
package com.elvotia.core.common.executors

import android.os.Handler
import android.os.HandlerThread
import java.util.Random
import java.util.concurrent.TimeUnit

class DeferredBarrierExecutor(private val timeout: Long, private val timeUnit: TimeUnit = TimeUnit.SECONDS, private val threadName: String? = null) {
    private val barrierThread by lazy {
        // As a daemon, this thread does not keep the JVM alive on its own.
        HandlerThread(threadName ?: "Thread-Barrier-${Random().nextInt()}").apply {
            isDaemon = true
            start()
        }
    }

    private val barrierHandler by lazy {
        Handler(barrierThread.looper)
    }

    fun execute(command: () -> Unit) {
        // Passing null removes every pending callback and message on this handler, which is what
        // cancels the earlier command.
        barrierHandler.removeCallbacksAndMessages(null)
        barrierHandler.postDelayed(CommandRunnable(command), timeUnit.toMillis(timeout))
    }

    private class CommandRunnable(private val task: () -> Unit) : Runnable {
        override fun run() = task.invoke()
    }
}
