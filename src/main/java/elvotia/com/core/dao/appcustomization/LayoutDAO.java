/*
 * Maps Layout rows (name, page id and an active flag) to and from the layout table in the user
 * database. fromCursor and values convert the model, writing the flag as 1/0. deleteLayoutsForPage
 * removes every layout of one page in a single delete. One shared instance is reached through
 * getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Layout;
import elvotia.com.core.util.CursorUtils;

public class LayoutDAO extends BaseDAO<Layout> {
    private static final LayoutDAO layoutInstance = new LayoutDAO();
	public static final String TABLE_NAME = "layout";
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, " +
			"page_id INTEGER, " +
			"label_id INTEGER(1) DEFAULT 1);";
	public static final String NAME = "name";
	public static final String PAGE_ID = "page_id";
	/**
	 * The active flag lives in the column named label_id, declared INTEGER(1) DEFAULT 1;
	 * fromCursor and values both go through this constant, so they stay in step.
	 */
	public static final String ACTIVE = "label_id";

    private LayoutDAO(){}

    public static LayoutDAO getInstance(){
        return layoutInstance;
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
	public Layout fromCursor(Cursor cursor) {
		Layout layout = new Layout();
		layout.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		layout.setName(CursorUtils.extractStringOrNull(cursor, NAME));
		layout.setPageId(CursorUtils.extractLongOrNull(cursor,PAGE_ID));
		layout.setActive(CursorUtils.extractBoolean(cursor,ACTIVE));

		return layout;
	}

	@Override
	public ContentValues values(Layout layout) {
		ContentValues values = new ContentValues();
		values.put("_id", layout.getId());
		values.put(NAME, layout.getName());
		values.put(PAGE_ID, layout.getPageId());
		// Written as 1 or 0 for the INTEGER(1) column.
		values.put(ACTIVE, layout.isActive() ? 1:0);

		return values; 
	}
	
	/**
	 * Deletes every row whose page_id equals pageId. A null pageId becomes the string "null",
	 * which matches no integer page_id, so nothing is removed.
	 */
	public void deleteLayoutsForPage(Long pageId) {
		SQLiteDatabase db = getDb();
		String whereClause = PAGE_ID + " = ?";
		db.delete(getTableName(), whereClause, new String[]{String.valueOf(pageId)});
	}
}
