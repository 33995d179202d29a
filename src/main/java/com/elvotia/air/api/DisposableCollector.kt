package com.elvotia.air.api

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Adds every Disposable it receives to the shared ElvotiaApi.disposables.
 */
internal object DisposableCollector: Consumer<Disposable> {
    override fun accept(disposable: Disposable) {
        ElvotiaApi.disposables.add(disposable)
    }
}
