/*
 * Maps MenuEntry rows to and from the menu_entry table in the user database. Each row holds a
 * target, position, label id, icon type and value, and app id. fromCursor and values convert the
 * model. findByValues identifies an entry by target within an app, and deleteEntriesForApp clears
 * an app's entries in one statement. One shared instance is reached through getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.MenuEntry;
import elvotia.com.core.util.CursorUtils;

public class MenuEntryDAO extends BaseDAO<MenuEntry> {
    private static final MenuEntryDAO menuEntryInstance = new MenuEntryDAO();
	public static final String TABLE_NAME = "menu_entry";
	
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"target TEXT, " +
			"position INTEGER, " +
			"label_id INTEGER, " +
			"icon_type TEXT, " +
			"icon_value TEXT, " +
			"app_id INTEGER);";
	/**
	 * The model's index is stored in the position column; INDEX names that column.
	 */
	public static final String INDEX = "position";
	public static final String APP_ID = "app_id";

    private MenuEntryDAO(){}

    public static MenuEntryDAO getInstance(){
        return menuEntryInstance;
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
	public MenuEntry fromCursor(Cursor cursor) {
		MenuEntry menuEntry = new MenuEntry();
		menuEntry.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		menuEntry.setAppId(CursorUtils.extractLongOrNull(cursor, APP_ID));
		menuEntry.setIconType(CursorUtils.extractStringOrNull(cursor, "icon_type"));
		menuEntry.setIconValue(CursorUtils.extractStringOrNull(cursor, "icon_value"));
		// Position is read with extractIntOrZero, while the id columns use extractLongOrNull.
		menuEntry.setIndex(CursorUtils.extractIntOrZero(cursor,INDEX));
		menuEntry.setTarget(CursorUtils.extractStringOrNull(cursor,"target"));
		menuEntry.setLabelId(CursorUtils.extractLongOrNull(cursor,"label_id"));

		return menuEntry;
	}

	@Override
	public ContentValues values(MenuEntry menuEntry) {
		ContentValues values = new ContentValues();
		values.put("_id", menuEntry.getId());
		values.put(APP_ID, menuEntry.getAppId());
		values.put("icon_type", menuEntry.getIconType());
		values.put("icon_value", menuEntry.getIconValue());
		values.put(INDEX, menuEntry.getIndex());
		values.put("label_id", menuEntry.getLabelId());
		values.put("target", menuEntry.getTarget());

		return values; 
	}

	@Override
	public MenuEntry findByValues(MenuEntry entity) {
		SQLiteDatabase db = getDb();
		// An entry is matched by target and app_id together, and the first such row is returned,
		// or null. The entity's app id must be non-null, or toString throws a
		// NullPointerException.
		String query = "select * from menu_entry where target = ? and app_id = ?";
		String[] params = new String[] { entity.getTarget(), entity.getAppId().toString() };
		MenuEntry result = null;
		Cursor cursor = db.rawQuery(query, params);
		
		if (cursor.moveToFirst()) {
			result = fromCursor(cursor);
		}

		cursor.close();
		
		return result;
	}
	
	/**
	 * Removes every entry for appId; a null appId becomes the string "null" and matches no integer
	 * app_id.
	 */
	public void deleteEntriesForApp(Long appId) {
		SQLiteDatabase db = getDb();
		String whereClause = APP_ID + " = ?";
		db.delete(getTableName(), whereClause, new String[]{String.valueOf(appId)});
	}
}
