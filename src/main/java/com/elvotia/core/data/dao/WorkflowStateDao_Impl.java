/*
 * Stores WorkflowState objects in the `workflow_state` table with the same three-adapter pattern:
 * insert-or-replace, update by id and delete by id. bindWorkflowState binds parameters 1 to 5 for
 * both insert and update, and the update adds the WHERE id as parameter 6. Each public method runs
 * its adapter call inside one transaction, so a multi-object call is all-or-nothing.
 */
package com.elvotia.core.data.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

import com.elvotia.core.data.model.WorkflowState;

/**
 * Room DAO over the workflow_state table, written the way Room 1.1 generates it. The nullable end
 * flag is stored as NULL, 0 or 1.
 */
public class WorkflowStateDao_Impl implements WorkflowStateDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfWorkflowState;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWorkflowState;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfWorkflowState;

    public WorkflowStateDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWorkflowState = new EntityInsertionAdapter<WorkflowState>(__db) {
            @Override
            public String createQuery() {
                // On a conflict with a unique or primary key, SQLite replaces the existing row, so
                // re-saving a state with a known id overwrites it.
                return "INSERT OR REPLACE INTO `workflow_state`(`id`,`workflowId`,`name`,`color`,`end`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowState value) {
                bindWorkflowState(stmt, value);
            }
        };
        this.__deletionAdapterOfWorkflowState = new EntityDeletionOrUpdateAdapter<WorkflowState>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `workflow_state` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowState value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfWorkflowState = new EntityDeletionOrUpdateAdapter<WorkflowState>(__db) {
            @Override
            public String createQuery() {
                // SET takes parameters 1 to 5 from bindWorkflowState and WHERE takes parameter 6,
                // so the two binding steps must stay in this order and count.
                return "UPDATE OR ABORT `workflow_state` SET `id` = ?,`workflowId` = ?,`name` = ?,`color` = ?,`end` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowState value) {
                // Binding is split in two steps: parameters 1 to 5 first, then the WHERE id that
                // the insert statement does not have.
                bindWorkflowState(stmt, value);
                if (value.getId() == null) {
                    // A null id makes the WHERE clause match no row, so the update changes
                    // nothing.
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getId());
                }
            }
        };
    }

    private static void bindWorkflowState(SupportSQLiteStatement stmt, WorkflowState value) {
        if (value.getId() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.getId());
        }
        if (value.getWorkflowId() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.getWorkflowId());
        }
        if (value.getName() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getName());
        }
        if (value.getColor() == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.getColor());
        }
        final Integer _tmp;
        // Because of the null branch, the conditional produces an Integer, so a missing flag
        // reaches bindNull instead of being unboxed; for example, Boolean.FALSE gives 0 and is
        // bound with bindLong.
        _tmp = value.getEnd() == null ? null : (value.getEnd() ? 1 : 0);
        if (_tmp == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindLong(5, _tmp);
        }
    }

    @Override
    public void insertOrUpdate(final WorkflowState... obj) {
        __db.beginTransaction();
        try {
            // The adapter runs its compiled statement once per array element; an empty array
            // commits an empty transaction.
            __insertionAdapterOfWorkflowState.insert(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final WorkflowState obj) {
        __db.beginTransaction();
        try {
            __updateAdapterOfWorkflowState.handle(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final WorkflowState... obj) {
        __db.beginTransaction();
        try {
            // Deletes each object by id; the count of removed rows is ignored, and objects with no
            // id match no row.
            __deletionAdapterOfWorkflowState.handleMultiple(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
