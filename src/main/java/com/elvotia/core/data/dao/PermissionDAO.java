/*
 * Singleton access to the `permissions` table through raw SQLite queries, with values and
 * fromCursor mapping a Permission to table columns and back. The table definition, an ALTER adding
 * resource_channel and two index statements are exposed as constants for schema setup.
 * findByResourceId and getReadableChannels query through getDb(). fromDAAPermission converts an
 * API permission, storing its resource id either as a numeric id or as a channel string depending
 * on the resource type.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elvotia.air.api.models.DAAPermission;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.Permission;

import java.util.HashSet;
import java.util.Set;

public final class PermissionDAO extends BaseDAO<Permission> {
    public static final String TABLE_NAME = "permissions";

    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ressource_id INTEGER, " +
            "resource_channel TEXT, " +
            "ressource_type TEXT, " +
            "is_read INTEGER(1), " +
            "is_write INTEGER(1)" +
            ");";

    public static final String ALTER_ADD_COLUMN_RESOURCE_CHANNEL = createAlter(TABLE_NAME, "resource_channel TEXT");

    /**
     * The composite index covers the same two columns that findByResourceId filters on.
     */
    public static final String CREATE_INDEX_ON_RESOURCE_ID_AND_TYPE = createIndexSql(TABLE_NAME, "ressource_id", "ressource_type");

    public static final String CREATE_INDEX_ON_RESOURCE_CHANNEL = createIndexSql(TABLE_NAME, "resource_channel");

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final PermissionDAO instance = new PermissionDAO();

    /**
     * Initialisation
     */
    private PermissionDAO() { }

    public static PermissionDAO getInstance() {
        return instance;
    }

    public Permission findByResourceId(Long resourceId) {
        // Only rows of type 'structure' match; a null resourceId is passed as the text "null" and
        // so matches no integer id.
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " where ressource_id = ? and ressource_type = 'structure'", new String[] {String.valueOf(resourceId)});

        Permission permission = null;
        // When several rows match only the first is returned, and null is returned when none
        // match.
        if (cursor.moveToFirst()) {
            permission = fromCursor(cursor);
        }

        cursor.close();

        return permission;
    }

    public Permission fromDAAPermission(DAAPermission daaPermission) {
        Permission model = new Permission();

        // The resource id lands in exactly one of two fields depending on type, and the cast
        // throws ClassCastException if its runtime type differs; for any other type both fields
        // stay null while the type is still recorded.
        if ("structure".equals(daaPermission.getResourceType())) {
            model.setResourceId((Long) daaPermission.getResourceId());
        } else if("submission_channel".equals(daaPermission.getResourceType())) {
            model.setResourceChannel((String) daaPermission.getResourceId());
        }

        model.setType(daaPermission.getResourceType());
        model.setRead(daaPermission.getRights().getRead());
        model.setWrite(daaPermission.getRights().getWrite());

        return model;
    }

    /**
     * Return registered channels of readable permissions
     *
     * @return Set<String>
     */
    public Set<String> getReadableChannels() {
        Set<String> channels = new HashSet<>();

        // Only permissions stored with is_read = 1 contribute channels.
        Cursor cursor = getDb().rawQuery("SELECT resource_channel FROM " + getTableName() + " WHERE is_read = 1", null);

        if(cursor.moveToFirst()) {
            do {
                String channel = CursorUtils.extractStringOrNull(cursor, "resource_channel");
                // Rows with a NULL or empty channel, such as structure permissions, are skipped,
                // and the set drops duplicate channels.
                if (!TextUtils.isEmpty(channel)) {
                    channels.add(channel);
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        return channels;
    }

    @Override
    public ContentValues values(Permission model) {
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, model.getId());
        values.put("ressource_id", model.getResourceId());
        values.put("resource_channel", model.getResourceChannel());
        values.put("ressource_type", model.getType());
        // Booleans are stored as 1 or 0, the form that fromCursor reads back through
        // extractBoolean.
        values.put("is_read", (model.isRead() ? 1 : 0));
        values.put("is_write", (model.isWrite() ? 1 : 0));

        return values;
    }

    @Override
    public Permission fromCursor(Cursor cursor) {
        Permission model = new Permission();
        model.setId(CursorUtils.extractLongOrNull(cursor, BaseColumns._ID));
        model.setResourceId(CursorUtils.extractLongOrNull(cursor, "ressource_id"));
        model.setResourceChannel(CursorUtils.extractStringOrNull(cursor, "resource_channel"));
        model.setType(CursorUtils.extractStringOrNull(cursor, "ressource_type"));
        model.setRead(CursorUtils.extractBoolean(cursor, "is_read"));
        model.setWrite(CursorUtils.extractBoolean(cursor, "is_write"));

        return model;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
