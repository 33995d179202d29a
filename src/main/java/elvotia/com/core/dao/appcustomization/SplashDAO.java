/*
 * Maps Splash rows (app id, image, color, aspect and an active flag) to and from the splash table
 * in the user database. fromCursor and values convert the model, writing the flag as 1/0.
 * findByValues looks a splash up by app id alone. One shared instance is reached through
 * getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Splash;
import elvotia.com.core.util.CursorUtils;

/**
 * DAO for Splash
 */
public class SplashDAO extends BaseDAO<Splash> {
    private static final SplashDAO splashInstance = new SplashDAO();

    private SplashDAO(){

    }

	public static SplashDAO getInstance(){
        return splashInstance;
    }

	public static final String TABLE_NAME = "splash";
	/**
	 * active defaults to 1 when a write leaves it out; the flag is kept as a 0/1 integer.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"app_id INTEGER, " +
			"image TEXT, " +
			"active INTEGER(1) default 1, " +
			"color TEXT, " +
			"aspect TEXT);";
	public static final String IMAGE = "image";
	public static final String APP_ID = "app_id";
	public static final String ACTIVE = "active";
	public static final String ASPECT = "aspect";

	@Override
	protected SQLiteDatabase getDb() {
		return application.getUserDb();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Splash fromCursor(Cursor cursor) {
		Splash splash = new Splash();
		splash.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		splash.setImage(CursorUtils.extractStringOrNull(cursor, IMAGE));
		splash.setColor(CursorUtils.extractStringOrNull(cursor, "color"));
		splash.setAppId(CursorUtils.extractLongOrNull(cursor,APP_ID));
		// Read with extractBoolean from the INTEGER(1) column that values fills with 1 or 0.
		splash.setActive(CursorUtils.extractBoolean(cursor,ACTIVE));
		splash.setAspect(CursorUtils.extractStringOrNull(cursor, ASPECT));
				
		return splash;
	}

	@Override
	public ContentValues values(Splash splash) {
		ContentValues values = new ContentValues();
		values.put("_id", splash.getId());
		values.put(APP_ID, splash.getAppId());
		values.put("color", splash.getColor());
		values.put(IMAGE, splash.getImage());
		// Writes 1 or 0 so fromCursor reads the same flag back.
		values.put(ACTIVE, splash.isActive() ? 1:0);
		values.put(ASPECT, splash.getAspect());
		return values; 
	}

	@Override
	public Splash findByValues(Splash splash) {
		// Matches on app_id only, so the first splash row of the app is returned, or null. The app
		// id must be non-null, or toString throws a NullPointerException.
		Cursor cursor = getDb().rawQuery("select * from " + TABLE_NAME + " where app_id = ?",new String[] {splash.getAppId().toString()});
		Splash result = null;
		if (cursor.moveToFirst()) {
			result = fromCursor(cursor);
		}

		cursor.close();
		return result;
	}
}
