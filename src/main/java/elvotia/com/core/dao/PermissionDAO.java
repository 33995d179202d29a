/*
 * Keeps read and write permissions per resource in the permissions table. Each row is keyed by
 * resource id and type and may carry a channel name. The singleton maps rows to Permission objects
 * through fromCursor and back through values, storing both flags as 1 or 0. findByIdAndType
 * answers the question for one resource. getReadableChannels collects the distinct channel names
 * that carry read permission.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import elvotia.com.core.model.Permission;
import elvotia.com.core.util.CursorUtils;

import java.util.HashSet;
import java.util.Set;

public class PermissionDAO extends BaseDAO<Permission> {

    public static final String TABLE_NAME = "permissions";

    /**
     * The id and type columns use the ressource_ spelling while the channel column uses resource_;
     * queries must name each exactly as written here.
     */
    public static final String CREATE_SQL = "create table " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ressource_id INTEGER, resource_channel TEXT, ressource_type TEXT, is_read INTEGER(1), is_write INTEGER(1));";
    /**
     * Upgrade statement that adds resource_channel to tables created before the column existed,
     * built with the addColumnSql helper.
     */
    public static final String ALTER_ADD_COLUMN_RESOURCE_CHANNEL = addColumnSql(TABLE_NAME, "resource_channel TEXT");
    private static final PermissionDAO instance = new PermissionDAO();

    private PermissionDAO() {
    }

    public static PermissionDAO getInstance() {
        return instance;
    }

    @Override
    public Permission fromCursor(Cursor cursor) {
        Permission permission = new Permission();
        permission.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        permission.setResourceId(CursorUtils.extractLongOrNull(cursor, "ressource_id"));
        permission.setResourceChannel(CursorUtils.extractStringOrNull(cursor, "resource_channel"));
        permission.setType(CursorUtils.extractStringOrNull(cursor, "ressource_type"));
        permission.setRead(CursorUtils.extractBoolean(cursor, "is_read"));
        permission.setWrite(CursorUtils.extractBoolean(cursor, "is_write"));
        return permission;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(Permission permission) {
        ContentValues values = new ContentValues();
        values.put("_id", permission.getId());
        values.put("ressource_id", permission.getResourceId());
        values.put("resource_channel", permission.getResourceChannel());
        values.put("ressource_type", permission.getType());
        values.put("is_read", permission.isRead() ? 1 : 0);
        values.put("is_write", permission.isWrite() ? 1 : 0);
        return values;
    }

    /**
     * Returns the first row matching both resource id and type, or null when none does. When
     * several rows match, the one returned depends on the cursor's row order.
     */
    public Permission findByIdAndType(Long ressourceId, String type) {
        Permission permission = null;
        Cursor mCursor = getDb().rawQuery("select * from permissions where ressource_id=? and ressource_type=?", new String[]{String.valueOf(ressourceId), type});
        if (mCursor.moveToFirst()) {
            permission = fromCursor(mCursor);
        }
        mCursor.close();
        return permission;
    }

    /**
     * Channels come back as a set, so a channel readable through several permissions appears once.
     * Null or empty channel values are skipped by TextUtils.isEmpty: readable rows with a, a,
     * empty and b give {a, b}.
     */
    public Set<String> getReadableChannels() {
        Set<String> channels = new HashSet<>();
        Cursor mCursor = getDb().rawQuery("SELECT " + "resource_channel" + " FROM " + TABLE_NAME + " WHERE " + "is_read" + " = 1", null);

        if (mCursor.moveToFirst()) {
            do {
                String channel = CursorUtils.extractStringOrNull(mCursor, "resource_channel");
                if (!TextUtils.isEmpty(channel)) {
                    channels.add(channel);
                }
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        return channels;
    }
}
