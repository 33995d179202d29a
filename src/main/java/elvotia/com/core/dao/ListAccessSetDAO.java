/*
 * Keeps an access flag per list and root id in list_access_set, mapping rows to ListAccessSet
 * objects, where updated_at becomes the object's update-since value. Queries are held as SQL
 * constants and run with rawQuery, and cursors are closed in finally. Rows are deleted either by
 * root id or by keeping only a given set of root ids. A single instance is shared through
 * getInstance.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elvotia.com.core.model.ListAccessSet;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.DatabaseHelper;

import java.util.List;

public class ListAccessSetDAO extends BaseDAO<ListAccessSet> {

    public static final String TABLE_NAME = "list_access_set";

    public static final String ACCESS = "access";

    public static final String LIST_ID = "list_id";
    public static final String ROOT_ID = "root_id";
    public static final String UPDATED_AT = "updated_at";

    public static final String CREATE_SQL = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LIST_ID + " INTEGER, "
            + ROOT_ID + " INTEGER, "
            + ACCESS + " INTEGER(1) DEFAULT 0, "
            + UPDATED_AT + " INTEGER"
            + ");";

    /**
     * Placeholders are bound in order: root id, then list id.
     */
    public static final String FIND_ACCESS_SET = "SELECT * FROM " + ListAccessSetDAO.TABLE_NAME + " WHERE " + ROOT_ID + " = ? AND " + LIST_ID + " = ?";
    public static final String FIND_ACCESS_SET_BY_ROOT = "SELECT * FROM " + ListAccessSetDAO.TABLE_NAME + " WHERE " + ROOT_ID + " = ?";

    public static final String FIND_MAX_UPDATED_AT = "SELECT MAX(" + UPDATED_AT + ") FROM " + TABLE_NAME + " WHERE " + ROOT_ID + " = ?";

    private static final ListAccessSetDAO listAccessSetInstance = new ListAccessSetDAO();

    public static ListAccessSetDAO getInstance() {
        return listAccessSetInstance;
    }

    private ListAccessSetDAO() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ListAccessSet fromCursor(Cursor cursor) {
        ListAccessSet set = new ListAccessSet();
        set.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        set.setAccess(CursorUtils.extractBoolean(cursor, ACCESS));
        set.setListId(CursorUtils.extractLongOrNull(cursor, LIST_ID));
        set.setRootId(CursorUtils.extractLongOrNull(cursor, ROOT_ID));
        set.setUpdateSince(CursorUtils.extractLongOrNull(cursor, UPDATED_AT));
        return set;
    }

    @Override
    public ContentValues values(ListAccessSet data) {
        ContentValues values = new ContentValues();
        values.put("_id", data.getId());
        values.put(ACCESS, data.isAccess() ? 1 : 0);
        values.put(LIST_ID, data.getListId());
        values.put(ROOT_ID, data.getRootId());
        values.put(UPDATED_AT, data.getUpdateSince());
        return values;
    }

    /**
     * Removes rows whose root_id is not among ids, with one placeholder per id from
     * makePlaceholders; for ids 3 and 7 the arguments are "3" and "7". A null or empty list
     * deletes every row. Rows whose root_id is NULL survive the NOT IN branch, since SQL evaluates
     * NULL NOT IN (...) to NULL rather than true.
     */
    public void deleteAllExcept(List<Long> ids) {
        if (ids != null && ids.size() > 0) {
            String condition = ROOT_ID + " NOT IN (" + DatabaseHelper.makePlaceholders(ids.size()) + ")";
            String[] args = new String[ids.size()];

            for (int i = 0; i < ids.size(); i++) {
                args[i] = ids.get(i).toString();
            }

            SQLiteDatabase db = getDb();
            int numberDeleted = db.delete(TABLE_NAME, condition, args);
            Log.d("tag", "nb deleted : " + numberDeleted);
        } else {
            getDb().delete(TABLE_NAME, null, null);
        }
    }

    /**
     * The aggregate always returns one row, so the result comes from getLong on MAX(updated_at);
     * the 0L default covers only an empty cursor.
     */
    public Long getMaxUpdatedAtByRootId(Long aRootId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = null;
        Long result = 0L;
        try {
            cursor = db.rawQuery(FIND_MAX_UPDATED_AT, new String[]{aRootId.toString()});
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first row for the root and list pair, or null when there is none.
     */
    public ListAccessSet getListAccessSet(Long rootId, Long listId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = null;
        ListAccessSet result = null;
        try {
            cursor = db.rawQuery(FIND_ACCESS_SET, new String[]{rootId.toString(), listId.toString()});
            if (cursor.moveToFirst()) {
                result = fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes every access row of that root id.
     */
    public void restrictAccessTo(Long admin) {
        this.getDb().delete(ListAccessSetDAO.TABLE_NAME, ListAccessSetDAO.ROOT_ID + " = ?", new String[]{admin.toString()});
    }

    /**
     * Returns true once the cursor has at least one row for the root id; the row contents are not
     * read.
     */
    public boolean hasAccessSet(Long rootId) {
        boolean result = false;
        SQLiteDatabase db = getDb();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(FIND_ACCESS_SET_BY_ROOT, new String[]{rootId.toString()});
            if (cursor.moveToFirst()) {
                result = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
