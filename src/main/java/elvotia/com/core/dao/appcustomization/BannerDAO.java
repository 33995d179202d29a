/*
 * Maps Banner objects to rows of the banner table in the user database and back. fromCursor reads
 * a row column by column and values builds the ContentValues for a write, the two mirroring each
 * other over the same eight columns. findByValues looks a banner up by its app id alone. A single
 * eagerly created instance is shared through getInstance, and getDb always points the inherited
 * BaseDAO logic at application.getUserDb().
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Banner;
import elvotia.com.core.util.CursorUtils;

public class BannerDAO extends BaseDAO<Banner> {
    private static final BannerDAO bannerInstance = new BannerDAO();
	public static final String TABLE_NAME = "banner";
	/**
	 * Booleans are kept as 0/1 integers, and active falls back to 1 when a write leaves that
	 * column out.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"app_id INTEGER, " +
			"image TEXT, " +
			"active INTEGER(1) default 1, " +
			"color TEXT, " +
			"position TEXT, " +
			"height INTEGER(1), " +
			"aspect TEXT);";
	
	public static final String APP_ID = "app_id";
	public static final String POSITION = "position";
	public static final String HEIGHT = "height";
	public static final String ASPECT = "aspect";

    private BannerDAO(){}

    public static BannerDAO getInstance(){
        return bannerInstance;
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
	public Banner fromCursor(Cursor cursor) {
		Banner banner = new Banner();
		banner.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		banner.setAppId(CursorUtils.extractLongOrNull(cursor,APP_ID));
		banner.setActive(CursorUtils.extractBoolean(cursor,"active"));
		banner.setImage(CursorUtils.extractStringOrNull(cursor, "image"));
		banner.setColor(CursorUtils.extractStringOrNull(cursor, "color"));
		banner.setPosition(CursorUtils.extractStringOrNull(cursor, POSITION));
		banner.setHeight(CursorUtils.extractIntegerOrNull(cursor, HEIGHT));
		banner.setAspect(CursorUtils.extractStringOrNull(cursor, ASPECT));

		return banner;
	}

	@Override
	public ContentValues values(Banner banner) {
		ContentValues values = new ContentValues();
		// _id is put even when it is null, so it is stored as SQL NULL; on an insert SQLite then
		// assigns the next AUTOINCREMENT id.
		values.put("_id", banner.getId());
		values.put(APP_ID, banner.getAppId());
		// Writes the flag as 1 or 0 to fit the INTEGER(1) column that fromCursor reads back with
		// extractBoolean.
		values.put("active", banner.isActive() ? 1:0);
		values.put("image", banner.getImage());
		values.put("color", banner.getColor());
		values.put(POSITION, banner.getPosition());
		values.put(HEIGHT, banner.getHeight());
		values.put(ASPECT, banner.getAspect());

		return values; 
	}

	@Override
	public Banner findByValues(Banner banner) {
		// Only app_id is matched, so at most one banner per app comes back: the first row SQLite
		// yields. The entity's app id must be non-null, or toString throws a NullPointerException
		// before any query runs.
		Cursor cursor = getDb().rawQuery("select * from " + TABLE_NAME + " where app_id = ?",new String[] {banner.getAppId().toString()});
		Banner result = null;
		if (cursor.moveToFirst()) {
			result = fromCursor(cursor);
		}

		// The cursor is closed on both paths, found or not, before the result is returned.
		cursor.close();
		return result;
	}
}
