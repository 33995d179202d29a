/*
 * Room database, at schema version 1, whose only table holds event rows written through
 * DAEEventDAO.
 */
package com.elvotia.air.events

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(
  entities = [DAEEvent::class],
  version = 1)
internal abstract class DAEDatabase : RoomDatabase() {

  abstract fun eventDao(): DAEEventDAO
}
