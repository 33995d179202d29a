/*
 * Supplies the DeferredBarrierPoolExecutor that FCMService creates lazily, built with the value 5.
 */
package com.elvotia.core.api.worker

import com.elvotia.core.common.executors.DeferredBarrierPoolExecutor

internal object ExecutorFactory : () -> DeferredBarrierPoolExecutor {

    override fun invoke(): DeferredBarrierPoolExecutor = DeferredBarrierPoolExecutor(5)

}
