/*
 * Maps Screen rows (a name and an app id) to and from the screen table in the user database.
 * fromCursor and values convert the model. findByValues defers to findByAppIdAndName, so a screen
 * is identified by its name within an app. The overrides are final, and one eagerly built instance
 * is shared through getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Screen;
import elvotia.com.core.util.CursorUtils;

/**
 * DAO for Screen
 */
public class ScreenDAO extends BaseDAO<Screen> {
    private static final ScreenDAO screenInstance = new ScreenDAO();

    private ScreenDAO(){

    }

	public static ScreenDAO getInstance(){
        return screenInstance;
    }

	public static final String TABLE_NAME = "screen";
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, " +
			"app_id INTEGER);";
	public static final String NAME = "name";
	public static final String APP_ID = "app_id";

	/**
	 * Declared final, so the database, table and mapping chosen here cannot be changed by a
	 * subclass.
	 */
	@Override
	protected final SQLiteDatabase getDb() {
		return application.getUserDb();
	}

	@Override
	public final String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public final Screen fromCursor(Cursor cursor) {
		Screen screen = new Screen();
		screen.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		screen.setName(CursorUtils.extractStringOrNull(cursor, NAME));
		screen.setAppId(CursorUtils.extractLongOrNull(cursor, APP_ID));

		return screen;
	}

	@Override
	public final ContentValues values(Screen screen) {
		ContentValues values = new ContentValues();
		// A null id is stored as NULL, so SQLite assigns the AUTOINCREMENT id on insert.
		values.put("_id", screen.getId());
		values.put(NAME, screen.getName());
		values.put(APP_ID, screen.getAppId());

		return values; 
	}

	@Override
	public final Screen findByValues(Screen entity) {
		return findByAppIdAndName(entity.getAppId(), entity.getName());
	}
	
	/**
	 * Returns the first screen whose app_id and name equal the arguments, or null. appDocId must
	 * be non-null because toString turns it into a bind string.
	 */
	public final Screen findByAppIdAndName(Long appDocId, String menu) {
		SQLiteDatabase db = getDb();
		String query = "select * from " + TABLE_NAME + " where " + APP_ID + " = ? and " + NAME + " = ?";
		String[] params = new String[] { appDocId.toString(), menu };
		Screen menuDocument = null;
		Cursor cursor = db.rawQuery(query, params);
		
		if (cursor.moveToFirst()) {
			menuDocument = fromCursor(cursor);
		}

		// Closed on both paths before the result is returned.
		cursor.close();
		
		return menuDocument;
	}
}
