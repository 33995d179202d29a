/*
 * Room access object whose single insert call adds one row to events.
 */
package com.elvotia.air.events

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert

@Dao
internal interface DAEEventDAO {

  @Insert
  fun insert(event: DAEEvent)
}
