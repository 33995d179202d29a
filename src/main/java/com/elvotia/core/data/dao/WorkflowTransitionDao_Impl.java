/*
 * Stores WorkflowTransition objects in the `workflow_transition` table with three Room statement
 * adapters: insert-or-replace, update by id and delete by id. bindWorkflowTransition fills
 * parameters 1 to 5 for both insert and update, in the column order of both SQL texts. Each public
 * method runs inside one database transaction, so if any statement in a multi-object call throws,
 * the whole call rolls back.
 */
package com.elvotia.core.data.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

import com.elvotia.core.data.model.WorkflowTransition;

/**
 * Room DAO over the workflow_transition table, written the way Room 1.1 generates it.
 */
public class WorkflowTransitionDao_Impl implements WorkflowTransitionDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfWorkflowTransition;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWorkflowTransition;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfWorkflowTransition;

    public WorkflowTransitionDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWorkflowTransition = new EntityInsertionAdapter<WorkflowTransition>(__db) {
            @Override
            public String createQuery() {
                // `from` is an SQL keyword, so the backtick quoting on the column names is
                // required.
                return "INSERT OR REPLACE INTO `workflow_transition`(`id`,`workflowId`,`from`,`to`,`label`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowTransition value) {
                bindWorkflowTransition(stmt, value);
            }
        };
        this.__deletionAdapterOfWorkflowTransition = new EntityDeletionOrUpdateAdapter<WorkflowTransition>(__db) {
            @Override
            public String createQuery() {
                // A null id binds NULL, which equals no row, so deleting such an object removes
                // nothing.
                return "DELETE FROM `workflow_transition` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowTransition value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfWorkflowTransition = new EntityDeletionOrUpdateAdapter<WorkflowTransition>(__db) {
            @Override
            public String createQuery() {
                // The WHERE id is parameter 6 and is bound to the same value as the SET id, so an
                // update cannot change a row's id. OR ABORT makes a constraint failure throw.
                return "UPDATE OR ABORT `workflow_transition` SET `id` = ?,`workflowId` = ?,`from` = ?,`to` = ?,`label` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WorkflowTransition value) {
                // Parameters 1 to 5 come first, then the WHERE id; if columns are added, the WHERE
                // index must shift with them.
                bindWorkflowTransition(stmt, value);
                if (value.getId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getId());
                }
            }
        };
    }

    /**
     * Each nullable getter binds SQL NULL rather than a string; indexes follow the insert and
     * update column order.
     */
    private static void bindWorkflowTransition(SupportSQLiteStatement stmt, WorkflowTransition value) {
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
        if (value.getFrom() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getFrom());
        }
        if (value.getTo() == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.getTo());
        }
        if (value.getLabel() == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, value.getLabel());
        }
    }

    @Override
    public void insertOrUpdate(final WorkflowTransition... obj) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfWorkflowTransition.insert(obj);
            // Reached only after every insert succeeds; otherwise endTransaction in finally rolls
            // back the batch.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final WorkflowTransition obj) {
        __db.beginTransaction();
        try {
            // The affected-row count is discarded, so an object with no stored row is silently
            // ignored.
            __updateAdapterOfWorkflowTransition.handle(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final WorkflowTransition... obj) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfWorkflowTransition.handleMultiple(obj);
            // Deletes each object by id inside the same transaction.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
