/*
 * Stores named timestamps as Longs in the "_timevalues" storage unit. Reads default to 0 and
 * writes default to the current time in seconds, and clean removes every stored value.
 */
package com.elvotia.core.data

import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.data.preferences.StorageUnit

/**
 * For example, 0L.nullIf() gives null and 5L.nullIf() gives 5.
 */
fun Long.nullIf(nullableValue: Long = 0): Long? = takeUnless { it == nullableValue }

object TimeDataRepository {
    const val GCM_TASKS = "GCM_TASKS"
    const val GCM_CONTEXT = "GCM_CONTEXT"
    const val SYNC_BROADCAST = "SYNC_BROADCAST"
    const val SYNC_CONTEXT = "SYNC_CONTEXT"
    const val SYNC_STRUCTURE = "SYNC_STRUCTURE"

    operator fun get(key: String, defaultValue: Long = 0): Long {
        val storageUnit = StorageUnit(BaseApplication.getInstance())
        return storageUnit.get(key, defaultValue, "_timevalues")
    }

    fun set(key: String, time: Long = DAConstants.getNowInSeconds()) {
        val storageUnit = StorageUnit(BaseApplication.getInstance())
        storageUnit.set(key, time, "_timevalues")
    }

    fun clean() {
        val storageUnit = StorageUnit(BaseApplication.getInstance())
        storageUnit.removeAll("_timevalues")
    }
}
