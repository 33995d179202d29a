/*
 * Persists per-app custom settings in the settings table of the user database and maps rows to
 * CustomSettings and back for BaseDAO. The singleton keeps no state of its own, and findSetting
 * looks up one setting by app id and key.
 */
package com.elvotia.core.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class CustomSettingsDAO extends BaseDAO<CustomSettings> {

    public static final String TABLE_NAME = "settings";
    public static final String APP_ID = "app_d";

    // create table string with all columns specification
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, "
        + APP_ID + " INTEGER, visible INTEGER(1), editable INTEGER(1), default_value TEXT);";
    
    public static final String KEY = "key";
    public static final String VISIBLE = "visible";


    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final CustomSettingsDAO instance = new CustomSettingsDAO();

    public static CustomSettingsDAO getInstance(){
        return instance;
    }

    private CustomSettingsDAO(){
    }

    @Override
    public CustomSettings fromCursor(Cursor cursor) {
        CustomSettings settings = new CustomSettings();
        settings.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        settings.setAppId(CursorUtils.extractLongOrNull(cursor, APP_ID));
        settings.setKey(CursorUtils.extractStringOrNull(cursor, KEY));
        // values() stores editable and visible as 1 or 0, and this method reads them back as
        // booleans.
        settings.setEditable(CursorUtils.extractBoolean(cursor, "editable"));
        settings.setVisible(CursorUtils.extractBoolean(cursor, VISIBLE));
        settings.setDefaultValue(CursorUtils.extractStringOrNull(cursor, "default_value"));
        return settings;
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
    public ContentValues values(CustomSettings settings) {
        ContentValues values = new ContentValues();
        values.put("_id", settings.getId());
        values.put(APP_ID, settings.getAppId());
        values.put(KEY, settings.getKey());
        values.put("editable", settings.isEditable()? 1 : 0);
        values.put(VISIBLE, settings.isVisible()? 1 : 0);
        values.put("default_value", settings.getDefaultValue());
        return values;
    }

    public CustomSettings findSetting(Long appId, String key) {
        CustomSettings settings = null;
        // The app id and key are bound as query parameters. appId must be non-null because
        // toString is called on it.
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + APP_ID + " = ? AND " + KEY + " = ?", new String[]{appId.toString(), key});
        // When several rows match, only the first one returned is mapped; when none match, the
        // method returns null.
        if (cursor.moveToFirst()){
            settings = fromCursor(cursor);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
        return settings;
    }
}
