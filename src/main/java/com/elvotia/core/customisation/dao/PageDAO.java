/*
 * Maps page rows to Page objects and back; a page has a name, a label id and a side-menu flag, and
 * belongs to a screen through screen_id. findByValues identifies an existing page by name,
 * side-menu flag and screen together rather than by _id. Two pages that differ in any one of these
 * therefore count as different pages.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.customisation.model.Page;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class PageDAO extends BaseDAO<Page> {

    public static final String TABLE_NAME = "page";
    public static final String SCREEN_ID = "screen_id";
    public static final String NAME = "name";
    /**
     * Unlike in layout, label_id here is a plain integer reference. side_menu defaults to 1.
     */
    public static final String CREATE_SQL = "CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, label_id INTEGER, side_menu INTEGER(1) default 1, screen_id INTEGER);";
    private static final PageDAO instance = new PageDAO();

    public static PageDAO getInstance() {
        return instance;
    }

    private PageDAO() {
    }

    @Override
    protected SQLiteDatabase getDb() {
        return application.getUserDb();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(Page value) {
        ContentValues values = new ContentValues();
        values.put("_id", value.getId());
        values.put(NAME, value.getName());
        values.put(SCREEN_ID, value.getScreenId());
        values.put("label_id", value.getLabelId());
        // Stored as 1 or 0, the same encoding that findByValues binds as the strings "1" and "0".
        values.put("side_menu", value.isSideMenu() ? 1 : 0);
        return values;
    }

    @Override
    public Page fromCursor(Cursor cursor) {
        Page res = new Page();
        res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        res.setName(CursorUtils.extractStringOrNull(cursor, NAME));
        res.setScreenId(CursorUtils.extractLongOrNull(cursor, SCREEN_ID));
        res.setLabelId(CursorUtils.extractLongOrNull(cursor, "label_id"));
        res.setSideMenu(CursorUtils.extractBoolean(cursor, "side_menu"));
        return res;
    }

    @Override
    public Page findByValues(Page page) {
        // The bound strings compare equal to the stored integers because the columns have integer
        // affinity, which SQLite applies to text operands. getScreenId() must be non-null, and the
        // first matching row is returned.
        Cursor cursor = getDb().rawQuery("select * from " + getTableName() + " where "
                + NAME + " = ? and " + "side_menu" + " = ? and " + SCREEN_ID + " = ?",
                new String[]{
                    page.getName(),
                    page.isSideMenu() ? "1" : "0",
                    page.getScreenId().toString()
                });
        Page res = null;
        if (cursor.moveToFirst()) {
            res = fromCursor(cursor);
        }
        cursor.close();
        return res;
    }
}
