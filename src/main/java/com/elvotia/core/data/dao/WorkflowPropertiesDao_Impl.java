/*
 * Stores WorkflowProperties objects in the `workflow` table through three Room statement adapters
 * built once in the constructor: insert-or-replace, update by id and delete by id.
 * bindWorkflowProperties fills the shared id and startState parameters for both insert and update.
 * Each public method wraps its adapter call in one database transaction, so a call with several
 * objects commits all of them, or none if any statement throws.
 */
package com.elvotia.core.data.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

import com.elvotia.core.data.model.WorkflowProperties;

/**
 * Room DAO over the workflow table, written the way Room 1.1 generates it.
 */
public class WorkflowPropertiesDao_Impl implements WorkflowPropertiesDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfWorkflowProperties;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWorkflowProperties;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfWorkflowProperties;

    public WorkflowPropertiesDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWorkflowProperties = new EntityInsertionAdapter<WorkflowProperties>(__db) {
            @Override
            public String createQuery() {
                // When the new row conflicts with a unique or primary key, SQLite deletes the old
                // row and inserts this one, so the call both adds and overwrites.
                return "INSERT OR REPLACE INTO `workflow`(`id`,`startState`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowProperties value) {
                bindWorkflowProperties(stmt, value);
            }
        };
        this.__deletionAdapterOfWorkflowProperties = new EntityDeletionOrUpdateAdapter<WorkflowProperties>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `workflow` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowProperties value) {
                // A null id binds NULL, and `id` = NULL is never true in SQL, so deleting an
                // object without an id removes nothing.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfWorkflowProperties = new EntityDeletionOrUpdateAdapter<WorkflowProperties>(__db) {
            @Override
            public String createQuery() {
                // Parameter 3, the WHERE id, gets the same value as parameter 1, so an update
                // never moves a row to another id. OR ABORT makes a constraint failure throw.
                return "UPDATE OR ABORT `workflow` SET `id` = ?,`startState` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowProperties value) {
                bindWorkflowProperties(stmt, value);
                if (value.getId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getId());
                }
            }
        };
    }

    /**
     * Parameter indexes are 1-based and must follow the column order in both the INSERT and UPDATE
     * texts.
     */
    private static void bindWorkflowProperties(SupportSQLiteStatement stmt, WorkflowProperties value) {
        if (value.getId() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.getId());
        }
        if (value.getStartState() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.getStartState());
        }
    }

    @Override
    public void insertOrUpdate(final WorkflowProperties... obj) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfWorkflowProperties.insert(obj);
            // Reached only if the adapter returns normally; otherwise endTransaction in finally
            // rolls back the whole batch.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final WorkflowProperties obj) {
        __db.beginTransaction();
        try {
            // The affected-row count is discarded, so updating an object with no matching row
            // silently does nothing.
            __updateAdapterOfWorkflowProperties.handle(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final WorkflowProperties... obj) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfWorkflowProperties.handleMultiple(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
