/*
 * Room database whose only entity table is `events`. eventDao lazily builds one DAEEventDAO_Impl
 * bound to this database. createOpenHelper wires a RoomOpenHelper whose delegate creates, drops
 * and validates that table at schema version 1 and forwards create and open events to any
 * registered callbacks. The invalidation tracker watches only `events`, and clearAllTables empties
 * it, then checkpoints and vacuums the file.
 */
package com.elvotia.air.events;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class DAEDatabase_Impl extends DAEDatabase {
    // Volatile so the unlocked null check in eventDao sees a fully built DAO once another thread
    // has published it.
    private volatile DAEEventDAO eventDaoInstance;

    @Override // com.elvotia.air.events.DAEDatabase
    public DAEEventDAO eventDao() {
        DAEEventDAO dAEEventDAO;
        if (this.eventDaoInstance != null) {
            return this.eventDaoInstance;
        }
        synchronized (this) {
            // Checked again under the lock so two threads racing past the first check still share
            // one instance.
            if (this.eventDaoInstance == null) {
                this.eventDaoInstance = new DAEEventDAO_Impl(this);
            }
            dAEEventDAO = this.eventDaoInstance;
        }
        return dAEEventDAO;
    }

    @Override // android.arch.persistence.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        SupportSQLiteOpenHelper.Factory factory = databaseConfiguration.sqliteOpenHelperFactory;
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name);
        // Schema version 1; the two hash strings at the end of this call are what RoomOpenHelper
        // checks against the hash stored in room_master_table on open.
        builder.callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            @Override // android.arch.persistence.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `value` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash at fixed row id 42; it equals the first hash given to
                // RoomOpenHelper, so a later open recognizes this schema.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"84afcc52eda6f47aecd09c23a65b541d\")");
            }

            @Override // android.arch.persistence.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Only `events` is dropped; room_master_table is left in place.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `events`");
            }

            @Override // android.arch.persistence.room.RoomOpenHelper.Delegate
            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mCallbacks is checked for null before iterating, since no callback list may have
                // been supplied.
                if (DAEDatabase_Impl.this.mCallbacks != null) {
                    int size = DAEDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) DAEDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // android.arch.persistence.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The handle is stored and the tracker initialized before the callbacks run, so
                // callbacks see a ready database.
                DAEDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                DAEDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (DAEDatabase_Impl.this.mCallbacks != null) {
                    int size = DAEDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) DAEDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // android.arch.persistence.room.RoomOpenHelper.Delegate
            protected void validateMigration(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Expected shape of `events`: id at primary-key position 1, the rest 0, all NOT
                // NULL, no foreign keys or indices; any difference from the table read back throws
                // IllegalStateException.
                HashMap hashMap = new HashMap(4);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                hashMap.put("type", new TableInfo.Column("type", "TEXT", true, 0));
                hashMap.put("value", new TableInfo.Column("value", "TEXT", true, 0));
                hashMap.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
                TableInfo tableInfo = new TableInfo("events", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "events");
                if (!tableInfo.equals(read)) {
                    throw new IllegalStateException("Migration didn't properly handle events(com.elvotia.air.events.DAEEvent).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
            }
        }, "84afcc52eda6f47aecd09c23a65b541d", "477292585f4f5eeed70a39343f4f7d06"));
        return factory.create(builder.build());
    }

    @Override // android.arch.persistence.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Only `events` is tracked, so observers learn only of writes to that table.
        return new InvalidationTracker(this, "events");
    }

    @Override // android.arch.persistence.room.RoomDatabase
    public void clearAllTables() {
        // Guards against running this blocking work on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // If the delete fails, setTransactionSuccessful is skipped and endTransaction rolls it
            // back.
            writableDatabase.execSQL("DELETE FROM `events`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint writes the deletions into the main file before VACUUM; the
            // cursor is closed at once since only the side effect matters.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so when this call is nested in an outer
            // transaction that is still open it is skipped.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }
}
