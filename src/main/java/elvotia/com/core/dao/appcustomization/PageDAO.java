/*
 * Maps Page rows (name, label id, side-menu flag and screen id) to and from the page table in the
 * user database. fromCursor and values convert the model and write the flag as 1/0. findByValues
 * finds an existing page by name, flag and screen together. One shared instance is reached through
 * getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Page;
import elvotia.com.core.util.CursorUtils;

public class PageDAO extends BaseDAO<Page> {
    private static final PageDAO pageInstance = new PageDAO();
	public static final String TABLE_NAME = "page";
	
	/**
	 * side_menu defaults to 1 when a write omits it.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, " +
			"label_id INTEGER, " +
			"side_menu INTEGER(1) default 1, " +
			"screen_id INTEGER);";
	public static final String NAME = "name";
	public static final String SCREEN_ID = "screen_id";

    private PageDAO(){}

    public static PageDAO getInstance(){
        return pageInstance;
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
	public Page fromCursor(Cursor cursor) {
		Page page = new Page();
		page.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		page.setName(CursorUtils.extractStringOrNull(cursor, NAME));
		page.setScreenId(CursorUtils.extractLongOrNull(cursor, SCREEN_ID));
		page.setLabelId(CursorUtils.extractLongOrNull(cursor, "label_id"));
		page.setSideMenu(CursorUtils.extractBoolean(cursor, "side_menu"));

		return page;
	}

	@Override
	public ContentValues values(Page page) {
		ContentValues values = new ContentValues();
		values.put("_id", page.getId());
		values.put(NAME, page.getName());
		values.put(SCREEN_ID, page.getScreenId());
		values.put("label_id", page.getLabelId());
		// Written as 1 or 0 so the comparison in findByValues can match it.
		values.put("side_menu", page.isSideMenu() ? 1 : 0);

		return values; 
	}

	@Override
	public Page findByValues(Page entity) {
		SQLiteDatabase db = getDb();
		Page page = null;
		// Name, side_menu and screen_id together identify a page. The flag is bound as the text
		// "1" or "0", which SQLite converts to an integer when comparing against the
		// INTEGER-affinity side_menu column.
		String query = "select * from page where name = ? and side_menu = ? and screen_id = ?";
		// getScreenId must be non-null, or toString throws a NullPointerException before the
		// query.
		String[] params = new String[] { entity.getName(), entity.isSideMenu() ? "1" : "0",
				entity.getScreenId().toString() };
		
		Cursor cursor = db.rawQuery(query, params);
		if (cursor.moveToFirst()) {
			page = fromCursor(cursor);
		}

		cursor.close();
		
		return page;
	}
}
