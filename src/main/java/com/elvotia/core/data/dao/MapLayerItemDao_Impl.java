/*
 * Stores and loads MapLayerItem rows in the `map_layers` table through Room's SupportSQLite
 * statements. The constructor builds three adapters once: insert-or-replace, delete by id and
 * update by id. Each adapter holds its SQL and binds entity fields to the placeholders in column
 * order, spreading the nested settings object over the last three columns. The write methods wrap
 * each adapter call in a transaction on the shared database. loadAll reads every row back ordered
 * by createdAt and rebuilds the settings object only when at least one of its columns holds a
 * value.
 */
package com.elvotia.core.data.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.elvotia.core.data.dao.database.RoomTypeConverters;
import com.elvotia.core.data.model.MapLayerItem;
import com.elvotia.core.data.model.MapLayerItemSettings;
import com.elvotia.core.data.model.MapLayerType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapLayerItemDao_Impl implements MapLayerItemDao {
    /**
     * Shared database handle; every adapter and the loadAll query run against it.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfMapLayerItem;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMapLayerItem;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfMapLayerItem;

    public MapLayerItemDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMapLayerItem = new EntityInsertionAdapter<MapLayerItem>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means a row whose id already exists is replaced instead of
                // raising a conflict, so insertOrUpdate works as an upsert; the thirteen
                // placeholders follow the column list, and bind fills them as indexes 1 to 13.
                return "INSERT OR REPLACE INTO `map_layers`(`id`,`name`,`fileUuid`,`type`,`createdAt`,`lastUpdate`,`filepath`,`active`,`errorCode`,`visible`,`transparentHex`,`baseHex`,`showFeatureOnClick`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MapLayerItem value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getFileUuid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFileUuid());
                }
                final String _tmp;
                // The type enum is stored as text through the converter; a null result becomes SQL
                // NULL.
                _tmp = RoomTypeConverters.mapLayerTypeToString(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                final Long _tmp_1;
                // Dates are stored as Long values through the converter, and a null date is bound
                // as NULL.
                _tmp_1 = RoomTypeConverters.dateToLong(value.getCreatedAt());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
                final Long _tmp_2;
                _tmp_2 = RoomTypeConverters.dateToLong(value.getLastUpdate());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                if (value.getFilepath() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getFilepath());
                }
                final int _tmp_3;
                // Booleans are stored as integers, so active == true binds 1 and false binds 0.
                _tmp_3 = value.getActive() ? 1 : 0;
                stmt.bindLong(8, _tmp_3);
                if (value.getErrorCode() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getErrorCode());
                }
                final int _tmp_4;
                _tmp_4 = value.getVisible() ? 1 : 0;
                stmt.bindLong(10, _tmp_4);
                // Settings is spread over columns 11 to 13; when it is null all three are bound
                // NULL, which is the exact case loadAll reads back as null settings, while a
                // non-null settings always writes 0 or 1 into column 13.
                final MapLayerItemSettings _tmpSettings = value.getSettings();
                if (_tmpSettings != null) {
                    if (_tmpSettings.getTransparentHex() == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindString(11, _tmpSettings.getTransparentHex());
                    }
                    if (_tmpSettings.getBaseHex() == null) {
                        stmt.bindNull(12);
                    } else {
                        stmt.bindString(12, _tmpSettings.getBaseHex());
                    }
                    final int _tmp_5;
                    _tmp_5 = _tmpSettings.getShowFeatureOnClick() ? 1 : 0;
                    stmt.bindLong(13, _tmp_5);
                } else {
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                }
            }
        };
        this.__deletionAdapterOfMapLayerItem = new EntityDeletionOrUpdateAdapter<MapLayerItem>(__db) {
            @Override
            public String createQuery() {
                // Only the id is bound, so the other fields of the passed item play no part in
                // which row is removed.
                return "DELETE FROM `map_layers` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MapLayerItem value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfMapLayerItem = new EntityDeletionOrUpdateAdapter<MapLayerItem>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement on a constraint violation; the id is both
                // SET and matched in WHERE, so the statement needs fourteen placeholders.
                return "UPDATE OR ABORT `map_layers` SET `id` = ?,`name` = ?,`fileUuid` = ?,`type` = ?,`createdAt` = ?,`lastUpdate` = ?,`filepath` = ?,`active` = ?,`errorCode` = ?,`visible` = ?,`transparentHex` = ?,`baseHex` = ?,`showFeatureOnClick` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MapLayerItem value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getFileUuid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFileUuid());
                }
                final String _tmp;
                _tmp = RoomTypeConverters.mapLayerTypeToString(value.getType());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                final Long _tmp_1;
                _tmp_1 = RoomTypeConverters.dateToLong(value.getCreatedAt());
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
                final Long _tmp_2;
                _tmp_2 = RoomTypeConverters.dateToLong(value.getLastUpdate());
                if (_tmp_2 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_2);
                }
                if (value.getFilepath() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getFilepath());
                }
                final int _tmp_3;
                _tmp_3 = value.getActive() ? 1 : 0;
                stmt.bindLong(8, _tmp_3);
                if (value.getErrorCode() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getErrorCode());
                }
                final int _tmp_4;
                _tmp_4 = value.getVisible() ? 1 : 0;
                stmt.bindLong(10, _tmp_4);
                final MapLayerItemSettings _tmpSettings = value.getSettings();
                if (_tmpSettings != null) {
                    if (_tmpSettings.getTransparentHex() == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindString(11, _tmpSettings.getTransparentHex());
                    }
                    if (_tmpSettings.getBaseHex() == null) {
                        stmt.bindNull(12);
                    } else {
                        stmt.bindString(12, _tmpSettings.getBaseHex());
                    }
                    final int _tmp_5;
                    _tmp_5 = _tmpSettings.getShowFeatureOnClick() ? 1 : 0;
                    stmt.bindLong(13, _tmp_5);
                } else {
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                }
                // The fourteenth placeholder feeds the WHERE clause; with id 7 both index 1 and
                // index 14 receive 7, so the row keeps its key.
                stmt.bindLong(14, value.getId());
            }
        };
    }

    @Override
    public void insertOrUpdate(final MapLayerItem... mapLayerItems) {
        // All items in the varargs are written in one transaction; if any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every item back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMapLayerItem.insert(mapLayerItems);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final MapLayerItem item) {
        __db.beginTransaction();
        try {
            // The affected-row count returned by handle is discarded, so updating an item whose id
            // is not in the table changes nothing and reports nothing.
            __updateAdapterOfMapLayerItem.handle(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final MapLayerItem... mapLayerItems) {
        __db.beginTransaction();
        try {
            // Each item is deleted by its id inside one transaction; ids not present in the table
            // are passed over.
            __deletionAdapterOfMapLayerItem.handleMultiple(mapLayerItems);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<MapLayerItem> loadAll() {
        // Ascending order by createdAt; SQLite sorts NULL before any value, so rows without a
        // creation date come first.
        final String _sql = "SELECT * FROM map_layers ORDER BY createdAt";
        // Zero arguments because the SQL has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up once before the loop; getColumnIndexOrThrow throws if
            // a column is missing from the result.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfFileUuid = _cursor.getColumnIndexOrThrow("fileUuid");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
            final int _cursorIndexOfLastUpdate = _cursor.getColumnIndexOrThrow("lastUpdate");
            final int _cursorIndexOfFilepath = _cursor.getColumnIndexOrThrow("filepath");
            final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
            final int _cursorIndexOfErrorCode = _cursor.getColumnIndexOrThrow("errorCode");
            final int _cursorIndexOfVisible = _cursor.getColumnIndexOrThrow("visible");
            final int _cursorIndexOfTransparentHex = _cursor.getColumnIndexOrThrow("transparentHex");
            final int _cursorIndexOfBaseHex = _cursor.getColumnIndexOrThrow("baseHex");
            final int _cursorIndexOfShowFeatureOnClick = _cursor.getColumnIndexOrThrow("showFeatureOnClick");
            // The list is pre-sized to the row count.
            final List<MapLayerItem> _result = new ArrayList<MapLayerItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MapLayerItem _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpFileUuid;
                _tmpFileUuid = _cursor.getString(_cursorIndexOfFileUuid);
                final MapLayerType _tmpType;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfType);
                _tmpType = RoomTypeConverters.stringToMapLayerType(_tmp);
                final Date _tmpCreatedAt;
                final Long _tmp_1;
                // The isNull check is needed because getLong returns 0 for NULL, which would turn
                // a missing date into the epoch instead of null.
                if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedAt);
                }
                _tmpCreatedAt = RoomTypeConverters.longToDate(_tmp_1);
                final Date _tmpLastUpdate;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfLastUpdate)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfLastUpdate);
                }
                _tmpLastUpdate = RoomTypeConverters.longToDate(_tmp_2);
                final String _tmpFilepath;
                _tmpFilepath = _cursor.getString(_cursorIndexOfFilepath);
                final boolean _tmpActive;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfActive);
                // Any non-zero stored value reads as true.
                _tmpActive = _tmp_3 != 0;
                final String _tmpErrorCode;
                _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
                final boolean _tmpVisible;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfVisible);
                _tmpVisible = _tmp_4 != 0;
                final MapLayerItemSettings _tmpSettings;
                // Settings stays null only when all three columns are NULL, mirroring the bind; if
                // any one holds a value an object is built, with NULL hex columns read as null
                // strings and a NULL flag read as 0, so false.
                if (_cursor.isNull(_cursorIndexOfTransparentHex) && _cursor.isNull(_cursorIndexOfBaseHex) && _cursor.isNull(_cursorIndexOfShowFeatureOnClick)) {
                    _tmpSettings = null;
                } else {
                    final String _tmpTransparentHex;
                    _tmpTransparentHex = _cursor.getString(_cursorIndexOfTransparentHex);
                    final String _tmpBaseHex;
                    _tmpBaseHex = _cursor.getString(_cursorIndexOfBaseHex);
                    final boolean _tmpShowFeatureOnClick;
                    final int _tmp_5;
                    _tmp_5 = _cursor.getInt(_cursorIndexOfShowFeatureOnClick);
                    _tmpShowFeatureOnClick = _tmp_5 != 0;
                    _tmpSettings = new MapLayerItemSettings(_tmpTransparentHex,_tmpBaseHex,_tmpShowFeatureOnClick);
                }
                // The constructor takes settings before filepath, which differs from the table's
                // column order.
                _item = new MapLayerItem(_tmpId,_tmpName,_tmpFileUuid,_tmpType,_tmpCreatedAt,_tmpLastUpdate,_tmpSettings,_tmpFilepath,_tmpActive,_tmpErrorCode,_tmpVisible);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even when reading a row throws, so the cursor is always closed and the
            // statement released.
            _cursor.close();
            _statement.release();
        }
    }
}
