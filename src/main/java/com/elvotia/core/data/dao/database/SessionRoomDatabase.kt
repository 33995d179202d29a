/*
 * Declares the Room database for map layers, users and workflow properties, states and
 * transitions, and registers the shared type converters. It exposes one DAO per table. The
 * companion either builds an on-disk database that upgrades through the migration chain or an
 * in-memory one for tests.
 */
package com.elvotia.core.data.dao.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import com.elvotia.core.data.dao.MapLayerItemDao
import com.elvotia.core.data.dao.UserDao
import com.elvotia.core.data.dao.WorkflowDao
import com.elvotia.core.data.dao.WorkflowPropertiesDao
import com.elvotia.core.data.dao.WorkflowStateDao
import com.elvotia.core.data.dao.WorkflowTransitionDao
import com.elvotia.core.data.model.MapLayerItem
import com.elvotia.core.data.model.User
import com.elvotia.core.data.model.WorkflowProperties
import com.elvotia.core.data.model.WorkflowState
import com.elvotia.core.data.model.WorkflowTransition

/**
 * Room applies these steps in order, so a version-1 file runs 1→2 and then 2→3; each CREATE TABLE
 * IF NOT EXISTS lets a step pass when its table is already there.
 */
internal val migrations = arrayOf(
    FunctionMigration(1, 2) {
        it.execSQL(
            "CREATE TABLE IF NOT EXISTS `users` (" +
                    "`color` INTEGER NOT NULL, " +
                    "`id` INTEGER NOT NULL, " +
                    "`email` TEXT NOT NULL, " +
                    "`groups` TEXT NOT NULL, " +
                    "`active` INTEGER NOT NULL, " +
                    "`firstName` TEXT NOT NULL, " +
                    "`lastName` TEXT NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, " +
                    "`updatedAt` INTEGER NOT NULL, " +
                    "`locale` TEXT, " +
                    "`pin` TEXT, " +
                    "`phone` TEXT, " +
                    "PRIMARY KEY(`id`))"
        )
    },
    FunctionMigration(2, 3) {
        // Adds the three workflow tables; each keys on a text id and refers back to its workflow
        // by the workflowId column.
        it.execSQL(
            "CREATE TABLE IF NOT EXISTS `workflow` (" +
                    "`id` TEXT NOT NULL, " +
                    "`startState` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))"
        )
        it.execSQL(
            "CREATE TABLE IF NOT EXISTS `workflow_transition` (" +
                    "`id` TEXT NOT NULL, " +
                    "`workflowId` TEXT NOT NULL, " +
                    "`from` TEXT NOT NULL, " +
                    "`to` TEXT NOT NULL, " +
                    "`label` TEXT, " +
                    "PRIMARY KEY(`id`))"
        )
        it.execSQL(
            "CREATE TABLE IF NOT EXISTS `workflow_state` (" +
                    "`id` TEXT NOT NULL, " +
                    "`workflowId` TEXT NOT NULL, " +
                    "`name` TEXT NOT NULL, " +
                    "`color` TEXT, " +
                    "`end` INTEGER, " +
                    "PRIMARY KEY(`id`))"
        )
    }
)

/**
 * The version must equal the last migration's endVersion; raising it without adding a step makes
 * Room fail to open older files.
 */
@Database(
    entities = [MapLayerItem::class, User::class, WorkflowProperties::class, WorkflowTransition::class, WorkflowState::class],
    version = 3
)
/**
 * Lets the entities hold List<Int>, Date and MapLayerType fields through RoomTypeConverters.
 */
@TypeConverters(RoomTypeConverters::class)
abstract class SessionRoomDatabase : RoomDatabase() {

    abstract val mapLayerItemDao: MapLayerItemDao

    abstract val userDao: UserDao

    abstract val workflowDao: WorkflowDao

    abstract val workflowPropertiesDao: WorkflowPropertiesDao

    abstract val workflowTransitionDao: WorkflowTransitionDao

    abstract val workflowStateDao: WorkflowStateDao

    companion object {
        /**
         * allowMainThreadQueries turns off Room's main-thread check, so the blocking DAO methods
         * may be called from the UI thread.
         */
        fun createDb(context: Context, dbName: String): SessionRoomDatabase {
            return Room.databaseBuilder(
                context,
                SessionRoomDatabase::class.java,
                dbName
            ).allowMainThreadQueries()
                .addMigrations(*migrations)
                .build()
        }

        /**
         * The in-memory database is built fresh from the entities, so it needs no migrations, and
         * its data is gone once it is closed; it does not allow main-thread queries.
         */
        fun createDbForTest(context: Context): SessionRoomDatabase {
            return Room.inMemoryDatabaseBuilder(context, SessionRoomDatabase::class.java).build()
        }
    }
}
