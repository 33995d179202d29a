/*
 * Stores per-app settings rows in the settings table of the user database. Each row has a key,
 * visible and editable flags, and a default value. fromCursor and values convert between the
 * CustomSettings model and a row, writing the flags as 1/0. findSetting fetches one setting by app
 * and key. One shared instance is reached through getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.settings.CustomSettings;
import elvotia.com.core.util.CursorUtils;

public class CustomSettingsDAO extends BaseDAO<CustomSettings> {
    private static final CustomSettingsDAO customSettingsInstance = new CustomSettingsDAO();
	public static final String TABLE_NAME = "settings";
	/**
	 * The app reference column is named app_d; APP_ID holds that exact name, so queries must use
	 * the constant rather than a literal app_id.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"key TEXT, " +
			"app_d INTEGER, " +
			"visible INTEGER(1), " +
			"editable INTEGER(1), " +
			"default_value TEXT );";
	public static final String KEY = "key";
	public static final String VISIBLE = "visible";
	public static final String APP_ID = "app_d";


    private CustomSettingsDAO(){}

    public static CustomSettingsDAO getInstance(){
        return customSettingsInstance;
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
	public CustomSettings fromCursor(Cursor cursor) {
		CustomSettings customsettings = new CustomSettings();
		customsettings.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		customsettings.setAppId(CursorUtils.extractLongOrNull(cursor,APP_ID));
		customsettings.setKey(CursorUtils.extractStringOrNull(cursor,KEY));
		// Both flags are read with extractBoolean from INTEGER(1) columns that values fills with 1
		// or 0.
		customsettings.setEditable(CursorUtils.extractBoolean(cursor, "editable"));
		customsettings.setVisible(CursorUtils.extractBoolean(cursor, VISIBLE));
		customsettings.setDefaultValue(CursorUtils.extractStringOrNull(cursor,"default_value"));

		return customsettings;
	}

	@Override
	public ContentValues values(CustomSettings customsettings) {
		ContentValues values = new ContentValues();
		values.put("_id", customsettings.getId());
		values.put(APP_ID, customsettings.getAppId());
		values.put(KEY, customsettings.getKey());
		// Writes editable and visible as 1 or 0 so they round-trip through fromCursor.
		values.put("editable", customsettings.isEditable() ? 1:0);
		values.put(VISIBLE, customsettings.isVisible() ? 1:0);
		values.put("default_value", customsettings.getDefaultValue());

		return values; 
	}
	
	/**
	 * Returns the first row whose app_d and key both equal the arguments, or null when none match.
	 * appDocumentationId must be non-null because toString turns it into a bind string.
	 */
	public CustomSettings findSetting(Long appDocumentationId, String key) {
		String query = "select * from " + getTableName() + " where " + APP_ID + "=? and " + KEY + "=?";
		Cursor cursor = getDb().rawQuery(query, new String[]{appDocumentationId.toString(), key});
		CustomSettings setting = null;
		
		if (cursor.moveToFirst()) {
			setting = fromCursor(cursor);
		}

		// Closed whether or not a row was found, so no cursor outlives the call.
		cursor.close();
		return setting;
	}
	
}
