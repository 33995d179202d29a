/*
 * Generic write methods inherited by the entity DAOs; Room generates each one for the concrete
 * entity type.
 */
package com.elvotia.core.data.dao.database

import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Update

interface RoomBaseDao<T> {

    /**
     * REPLACE turns a primary key clash into an overwrite, so one call covers both new and
     * existing rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdate(vararg obj: T)

    @Update
    fun update(obj: T)

    @Delete
    fun delete(vararg obj: T)
}
