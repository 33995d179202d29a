/*
 * Room migration that runs a given lambda, so each schema step can be written inline as a block of
 * SQL.
 */
package com.elvotia.core.data.dao.database

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.migration.Migration

class FunctionMigration(startVersion: Int,
                        endVersion: Int,
                        private val migration: (SupportSQLiteDatabase) -> Unit) : Migration(startVersion, endVersion) {

    override fun migrate(database: SupportSQLiteDatabase) {
        migration(database)
    }
}
