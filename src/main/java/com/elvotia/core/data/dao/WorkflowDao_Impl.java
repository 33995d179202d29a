/*
 * Reads a single workflow row by id and, when one exists, fills in the states and transitions
 * stored under that id. loadWorkflow owns the transaction and the outer cursor. The two fetch
 * helpers run their own queries on the same __db while that transaction is open, and they close
 * their cursors before returning. The result is null when no row matches, and a found workflow
 * always gets both lists, empty when it has no states or transitions.
 */
package com.elvotia.core.data.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.elvotia.core.data.model.Workflow;
import com.elvotia.core.data.model.WorkflowProperties;
import com.elvotia.core.data.model.WorkflowState;
import com.elvotia.core.data.model.WorkflowTransition;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO reading a workflow with its states and transitions, written the way Room 1.1 generates
 * a @Transaction query with @Relation fields: the workflow row first, then the related rows whose
 * workflowId matches, all inside one transaction.
 */
public class WorkflowDao_Impl implements WorkflowDao {
    private final RoomDatabase __db;

    public WorkflowDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public Workflow loadWorkflow(final String workflowId) {
        // A null workflowId binds NULL, and id = NULL matches no row, so the call returns null.
        final String _sql = "SELECT * FROM workflow WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (workflowId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, workflowId);
        }
        // The transaction covers the workflow read and both helper reads, so the three queries see
        // the same data.
        __db.beginTransaction();
        try {
            final Cursor _cursor = __db.query(_statement);
            try {
                final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                final int _cursorIndexOfStartState = _cursor.getColumnIndexOrThrow("startState");
                final Workflow _result;
                // Only the first matching row is read; any further rows are ignored.
                if(_cursor.moveToFirst()) {
                    final WorkflowProperties _tmpWorkflowProperties;
                    final String _tmpId;
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                    final String _tmpStartState;
                    _tmpStartState = _cursor.getString(_cursorIndexOfStartState);
                    _tmpWorkflowProperties = new WorkflowProperties(_tmpId,_tmpStartState);
                    _result = new Workflow();
                    _result.setWorkflowProperties(_tmpWorkflowProperties);
                    // The helpers get the id read from the row, not the argument.
                    _result.setStates(__fetchStates(_tmpId));
                    _result.setTransitions(__fetchTransitions(_tmpId));
                } else {
                    _result = null;
                }
                // Marked successful even when no row was found, since the reads change nothing. An
                // exception from a helper skips this line, so endTransaction rolls back instead.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                // The cursor is closed and the statement released before endTransaction runs in
                // the outer finally.
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    private List<WorkflowState> __fetchStates(final String workflowId) {
        // The column names are quoted because end, from and to are SQL keywords; the transition
        // query does the same.
        final String _sql = "SELECT `id`,`workflowId`,`name`,`color`,`end` FROM `workflow_state` WHERE `workflowId` = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // There is no null check here, because the id comes from the workflow row read by
        // loadWorkflow.
        _statement.bindString(1, workflowId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfWorkflowId = _cursor.getColumnIndexOrThrow("workflowId");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
            final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("end");
            // There is no ORDER BY, so states come back in whatever order SQLite returns them; the
            // list is pre-sized to the row count.
            final List<WorkflowState> _result = new ArrayList<WorkflowState>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpWorkflowId;
                _tmpWorkflowId = _cursor.getString(_cursorIndexOfWorkflowId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpColor;
                _tmpColor = _cursor.getString(_cursorIndexOfColor);
                final Boolean _tmpEnd;
                // NULL stays null, so an unknown end flag is kept apart from false.
                if (_cursor.isNull(_cursorIndexOfEnd)) {
                    _tmpEnd = null;
                } else {
                    // Any non-zero value, such as 1 or 2, reads as true.
                    _tmpEnd = _cursor.getInt(_cursorIndexOfEnd) != 0;
                }
                _result.add(new WorkflowState(_tmpId,_tmpWorkflowId,_tmpName,_tmpColor,_tmpEnd));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    private List<WorkflowTransition> __fetchTransitions(final String workflowId) {
        // As with the state query, no ORDER BY is given, so callers must not rely on the order of
        // transitions.
        final String _sql = "SELECT `id`,`workflowId`,`from`,`to`,`label` FROM `workflow_transition` WHERE `workflowId` = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, workflowId);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfWorkflowId = _cursor.getColumnIndexOrThrow("workflowId");
            final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
            final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("label");
            final List<WorkflowTransition> _result = new ArrayList<WorkflowTransition>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpWorkflowId;
                _tmpWorkflowId = _cursor.getString(_cursorIndexOfWorkflowId);
                final String _tmpFrom;
                _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
                final String _tmpTo;
                _tmpTo = _cursor.getString(_cursorIndexOfTo);
                final String _tmpLabel;
                _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                // Each row becomes one transition, with from, to and label kept as the stored
                // text.
                _result.add(new WorkflowTransition(_tmpId,_tmpWorkflowId,_tmpFrom,_tmpTo,_tmpLabel));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
