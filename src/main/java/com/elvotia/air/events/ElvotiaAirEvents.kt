/*
 * Records app events as rows in a local Room database. init must run before log or close, since
 * both read db, which stays uninitialized until then. Inserts go to one shared single-thread
 * executor, so rows are written one at a time, in submission order, off the caller's thread. The
 * string constants are type values meant for log.
 */
package com.elvotia.air.events

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import android.support.annotation.Keep
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@Keep
object ElvotiaAirEvents {

  /**
   * Created on first use and shared by the creation callback and log.
   */
  private val executor: Executor by lazy { Executors.newSingleThreadExecutor() }

  private lateinit var db: DAEDatabase

  /**
   * Builds the handle only; Room opens the file lazily, so onCreate fires on first database access
   * rather than here.
   */
  fun init(context: Context) {
    db = Room.databaseBuilder(context, DAEDatabase::class.java, "ElvotiaAirEvents.db")
      .addCallback(object : RoomDatabase.Callback() {

        override fun onCreate(db: SupportSQLiteDatabase) {
          super.onCreate(db)
          // Records a first event right after the database file is created
          executor.execute {
            val event = DAEEvent(type = "DB_CREATION", value = "Hello world!")
            // Names the object's db explicitly because the callback parameter db shadows it.
            ElvotiaAirEvents.db.eventDao().insert(event)
          }
        }
      })
      .build()
  }

  fun close() {
    db.close()
  }

  /**
   * Returns at once; the row is built and inserted later on the executor, so createdAt reflects
   * when the task runs, not when log was called.
   */
  fun log(type: String, value: String) {
    executor.execute {
      val event = DAEEvent(type = type, value = value)
      db.eventDao().insert(event)
    }
  }

  const val DAE_WORKER_START = "WORKER_START"

  const val DAE_USER_LOGIN_OK = "USER_LOGIN_OK"

  const val DAE_USER_LOGIN_KO = "USER_LOGIN_KO"

  const val DAE_DATA_MIGRATION = "DATA_MIGRATION"

  const val DAE_NEW_SUBMISSION = "NEW_SUBMISSION"

  const val DAE_APP_UPDATE = "APP_UPDATE"

  const val DAE_SUBMISSION_SYNC_UP = "SUBMISSION_SYNC_UP"

  const val DAE_SUBMISSION_SYNC_DOWN = "SUBMISSION_SYNC_DOWN"

  const val DAE_USER_NEVER_ASK_PERMISSION = "USER_NEVER_ASK_PERMISSION"

  const val DAE_USER_DENIED_PERMISSION = "USER_DENIED_PERMISSION"

  const val DAE_API_ERROR = "API_ERROR"

  const val DAE_FCM_NEW_MESSAGE = "FCM_NEW_MESSAGE"

  const val DAE_SUBMISSION_STATUS = "SUBMISSION_STATUS"

  const val DAE_SUBMISSION_DELETE = "SUBMISSION_DELETE"

  const val DAE_SUBMISSION_PURGE = "SUBMISSION_PURGE"

  const val DAE_DB_ERROR = "DB_ERROR"

  const val DAE_API_CALL = "API_CALL"

  const val DAE_NAVIGATION = "NAVIGATION"
}
