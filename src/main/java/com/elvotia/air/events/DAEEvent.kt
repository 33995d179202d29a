/*
 * Row type for the events table: a free-form type and value string, stamped with a creation time.
 */
package com.elvotia.air.events

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * An id of 0 lets Room assign the next key on insert; createdAt defaults to epoch milliseconds at
 * construction, and the UTC conversion leaves that number unchanged.
 */
@Entity(tableName = "events")
data class DAEEvent(
  @PrimaryKey(autoGenerate = true) var id: Long = 0,
  val type: String,
  val value: String,
  val createdAt: Long = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("UTC")).toInstant()
    .toEpochMilli()
)
