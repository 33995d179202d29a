@file:JvmName("EventKt")

package com.elvotia.core.common.lifecycle

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData

/**
 * Map a given [LiveData] [source] to a [LiveData] of [Event] using the given [func]
 */
fun <X,Y> mapToEvent(source: LiveData<X>, func: (X) -> Y?): LiveData<Event<Y>> {
    return MediatorLiveData<Event<Y>>().apply {
        addSource(source) { x ->
            @Suppress("UNCHECKED_CAST")
            val y = func(x as X)
            // A null result from func emits null rather than an Event, so observers must handle
            // null.
            value = if(y == null) null else Event(y)
        }
    }
}
