/*
 * Maps screen rows to Screen objects and back; each screen is named and belongs to an app through
 * app_id. A screen is identified by its app id and name together, so names only need to be unique
 * within one app. fromDAACustomAppScreen copies only the name, so the caller must assign app_id
 * before findByValues or a save.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.air.api.models.DAACustomAppScreen;
import com.elvotia.core.customisation.model.Screen;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class ScreenDAO extends BaseDAO<Screen> {

    public static final String TABLE_NAME = "screen";
    public static final String APP_ID = "app_id";
    public static final String NAME = "name";
    public static final String CREATE_SQL = "CREATE TABLE screen (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, app_id INTEGER);";

    private static final ScreenDAO instance = new ScreenDAO();

    public static ScreenDAO getInstance() {
        return instance;
    }

    private ScreenDAO() {
    }

    @Override
    protected final SQLiteDatabase getDb() {
        return application.getUserDb();
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    /**
     * appId must be non-null, or toString throws. If several rows share the same app id and name,
     * only the first row is returned.
     */
    public final Screen findByAppIdAndName(Long appId, String name) {
        Screen res = null;
        Cursor c = getDb().rawQuery("select * from " + getTableName() + " where " + APP_ID + " = ? and " + NAME + " = ?", new String[]{ appId.toString(), name });
        if (c.moveToFirst()) {
            res = fromCursor(c);
        }
        c.close();
        return res;
    }

    public Screen fromDAACustomAppScreen(DAACustomAppScreen daaScreen) {
        Screen screen = new Screen();
        // Only the name is copied; the id and app id stay unset.
        screen.setName(daaScreen.getName());
        return screen;
    }

    @Override
    public final ContentValues values(Screen entity) {
        ContentValues values = new ContentValues();
        values.put("_id", entity.getId());
        values.put(NAME, entity.getName());
        values.put(APP_ID, entity.getAppId());
        return values;
    }

    @Override
    public final Screen fromCursor(Cursor cursor) {
        Screen res = new Screen();
        res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        res.setName(CursorUtils.extractStringOrNull(cursor, NAME));
        res.setAppId(CursorUtils.extractLongOrNull(cursor, APP_ID));
        return res;
    }

    @Override
    public final Screen findByValues(Screen value) {
        // Delegates to findByAppIdAndName, so the entity's app id must already be set.
        return findByAppIdAndName(value.getAppId(), value.getName());
    }
}
