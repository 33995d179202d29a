/*
 * Stores User objects in the users table and reads them back. The constructor builds three
 * statement adapters on the shared __db. The insert and update adapters both fill their
 * placeholders through bindUser, so the column order written there must match both SQL strings.
 * Each write method runs its adapter inside a transaction, while each query binds its arguments,
 * runs the SQL and turns the rows into User objects through readUsers. getAllOrderedByLastName
 * instead returns a LiveData that reruns its query whenever the users table is invalidated.
 */
package com.elvotia.core.data.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.elvotia.air.api.models.DAAUserSettings;
import com.elvotia.core.data.dao.database.RoomTypeConverters;
import com.elvotia.core.data.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Room DAO over the users table, written the way Room 1.1 generates it. The embedded settings are
 * flattened into the locale, pin and phone columns; groups go through RoomTypeConverters.
 */
public class UserDao_Impl implements UserDao {
    private final RoomDatabase __db;
    /**
     * Used by insertOrUpdate; its twelve placeholders are filled through bindUser.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUser;
    /**
     * Used by delete; it binds only the id.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUser;
    /**
     * Used by update; it binds the twelve columns plus the id for its WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;

    public UserDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a user whose id already has a row replaces that row instead of
                // failing, so one statement serves both insert and update.
                return "INSERT OR REPLACE INTO `users`(`color`,`id`,`email`,`groups`,`active`,`firstName`,`lastName`,`createdAt`,`updatedAt`,`locale`,`pin`,`phone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                bindUser(stmt, value);
            }
        };
        this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `users` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // Only the id picks the row, so the other fields of the given User do not affect
                // what is deleted.
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation fail the statement; the id is set again as
                // the second column and also fills the thirteenth placeholder that finds the row.
                return "UPDATE OR ABORT `users` SET `color` = ?,`id` = ?,`email` = ?,`groups` = ?,`active` = ?,`firstName` = ?,`lastName` = ?,`createdAt` = ?,`updatedAt` = ?,`locale` = ?,`pin` = ?,`phone` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                bindUser(stmt, value);
                // Index 13 comes after the twelve set by bindUser, so adding a column to bindUser
                // moves this index as well.
                stmt.bindLong(13, value.getId());
            }
        };
    }

    /**
     * Binds the twelve columns in table order, at indexes 1 to 12.
     */
    private static void bindUser(SupportSQLiteStatement stmt, User value) {
        // The int color is stored through bindLong; readUsers reads it back with getInt.
        stmt.bindLong(1, value.getColor());
        stmt.bindLong(2, value.getId());
        if (value.getEmail() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getEmail());
        }
        final String _tmp;
        // Groups are stored as one text value made by RoomTypeConverters; a null from the
        // converter becomes SQL NULL, and readUsers turns the text back with fromStringToIntList.
        _tmp = RoomTypeConverters.fromIntListToString(value.getGroups());
        if (_tmp == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, _tmp);
        }
        final int _tmp_1;
        // Active is stored as 1 or 0, which the queries filter with active = 1 and readUsers reads
        // back as non-zero.
        _tmp_1 = value.getActive() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getFirstName() == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, value.getFirstName());
        }
        if (value.getLastName() == null) {
            stmt.bindNull(7);
        } else {
            stmt.bindString(7, value.getLastName());
        }
        final Long _tmp_2;
        // Dates go in as the Long from dateToLong; a null Long binds NULL, which readUsers maps
        // back through longToDate.
        _tmp_2 = RoomTypeConverters.dateToLong(value.getCreatedAt());
        if (_tmp_2 == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindLong(8, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = RoomTypeConverters.dateToLong(value.getUpdatedAt());
        if (_tmp_3 == null) {
            stmt.bindNull(9);
        } else {
            stmt.bindLong(9, _tmp_3);
        }
        final DAAUserSettings _tmpSettings = value.getSettings();
        // With no settings object all three columns are NULL. Settings whose locale, pin and phone
        // are all null also bind three NULLs, so both cases read back alike.
        if (_tmpSettings != null) {
            if (_tmpSettings.getLocale() == null) {
                stmt.bindNull(10);
            } else {
                stmt.bindString(10, _tmpSettings.getLocale());
            }
            if (_tmpSettings.getPin() == null) {
                stmt.bindNull(11);
            } else {
                stmt.bindString(11, _tmpSettings.getPin());
            }
            if (_tmpSettings.getPhone() == null) {
                stmt.bindNull(12);
            } else {
                stmt.bindString(12, _tmpSettings.getPhone());
            }
        } else {
            stmt.bindNull(10);
            stmt.bindNull(11);
            stmt.bindNull(12);
        }
    }

    @Override
    public void insertOrUpdate(final User... obj) {
        // The whole varargs array is written in one transaction; if any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of the call.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUser.insert(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final User obj) {
        __db.beginTransaction();
        try {
            // A user whose id has no row updates nothing and raises no error, since the row count
            // returned by handle is not checked.
            __updateAdapterOfUser.handle(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final User... obj) {
        __db.beginTransaction();
        try {
            // Each user is deleted by its id within the same transaction; ids with no row are
            // passed over.
            __deletionAdapterOfUser.handleMultiple(obj);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<User> loadAll() {
        // The only query here that also returns inactive users; email uses SQLite's default binary
        // collation, so letter case affects the order.
        final String _sql = "SELECT * FROM users ORDER BY email";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            return readUsers(_cursor);
        } finally {
            _cursor.close();
            // The cursor is closed before the query object goes back to the pool through release;
            // each one-shot query keeps this order in its finally block.
            _statement.release();
        }
    }

    @Override
    public List<User> getFromIds(final String ids) {
        // ids is a comma-separated list; spaces are stripped and the list is wrapped in commas so
        // each id is matched whole. For ids "3, 15" the text becomes ",3,15,"; user 15 matches
        // '%,15,%' while user 5 fails '%,5,%'. A null ids makes the LIKE test NULL, so no row is
        // returned. Rows come back sorted by last name, not in the order of ids.
        final String _sql = "SELECT * FROM users WHERE ',' || REPLACE(?, ' ', '') || ',' LIKE '%,' || id || ',%' AND active = 1 ORDER BY lastName COLLATE NOCASE";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (ids == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ids);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            return readUsers(_cursor);
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public User getFromId(final long id) {
        final String _sql = "SELECT * FROM users WHERE id = ? AND active = 1 ORDER BY lastName COLLATE NOCASE";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Null when no active user has this id.
            final List<User> _list = readUsers(_cursor);
            return _list.isEmpty() ? null : _list.get(0);
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<User>> getAllOrderedByLastName() {
        // Only active users, with last names compared case-insensitively, so "adams" sorts before
        // "Baker".
        final String _sql = "SELECT * FROM users WHERE active = 1 ORDER BY lastName COLLATE NOCASE";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // ComputableLiveData runs compute when the LiveData becomes active and again after each
        // invalidate, handing the new list to observers.
        return new ComputableLiveData<List<User>>() {
            private Observer _observer;

            @Override
            protected List<User> compute() {
                // The observer is registered on the first computation; every later change of the
                // users table recomputes the list.
                if (_observer == null) {
                    _observer = new Observer("users") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // Marks the list stale so the query runs again.
                            invalidate();
                        }
                    };
                    // The tracker keeps only a weak reference; the _observer field of this object
                    // is what keeps the observer alive while the LiveData is in use.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    return readUsers(_cursor);
                } finally {
                    // The statement is not released here because each recompute reuses it.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Release happens only when this object is garbage collected, since the LiveData
                // may recompute at any time until then.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Reads every row of the cursor. Settings are null only when locale, pin and phone are all
     * NULL.
     */
    private static List<User> readUsers(final Cursor _cursor) {
        // Indexes are looked up once per cursor; a missing column throws IllegalArgumentException
        // before any row is read, so every caller must select all twelve columns, as the SELECT *
        // queries do.
        final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
        final int _cursorIndexOfGroups = _cursor.getColumnIndexOrThrow("groups");
        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
        final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
        final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
        final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
        final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
        final int _cursorIndexOfLocale = _cursor.getColumnIndexOrThrow("locale");
        final int _cursorIndexOfPin = _cursor.getColumnIndexOrThrow("pin");
        final int _cursorIndexOfPhone = _cursor.getColumnIndexOrThrow("phone");
        // Pre-sized to the row count; an empty cursor gives an empty list, never null.
        final List<User> _result = new ArrayList<User>(_cursor.getCount());
        while(_cursor.moveToNext()) {
            final User _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final List<Integer> _tmpGroups;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfGroups);
            _tmpGroups = RoomTypeConverters.fromStringToIntList(_tmp);
            final boolean _tmpActive;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
            _tmpActive = _tmp_1 != 0;
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            final Date _tmpCreatedAt;
            final Long _tmp_2;
            // Checked first so a NULL date becomes a null Long for longToDate instead of a number
            // read out of a NULL cell.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp_2 = null;
            } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _tmpCreatedAt = RoomTypeConverters.longToDate(_tmp_2);
            final Date _tmpUpdatedAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_3 = null;
            } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = RoomTypeConverters.longToDate(_tmp_3);
            final DAAUserSettings _tmpSettings;
            // If any of the three is set, the others still come back as null strings inside the
            // settings object.
            if (_cursor.isNull(_cursorIndexOfLocale) && _cursor.isNull(_cursorIndexOfPin) && _cursor.isNull(_cursorIndexOfPhone)) {
                _tmpSettings = null;
            } else {
                final String _tmpLocale;
                _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                final String _tmpPin;
                _tmpPin = _cursor.getString(_cursorIndexOfPin);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                _tmpSettings = new DAAUserSettings(_tmpLocale,_tmpPin,_tmpPhone);
            }
            // Color is not passed to the constructor, so it is set on the built User just after.
            _item = new User(_tmpId,_tmpEmail,_tmpGroups,_tmpActive,_tmpFirstName,_tmpLastName,_tmpCreatedAt,_tmpUpdatedAt,_tmpSettings);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            _item.setColor(_tmpColor);
            _result.add(_item);
        }
        return _result;
    }
}
