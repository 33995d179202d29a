/*
 * Maps rows of the layout table to Layout objects and back; each layout has a name and is attached
 * to a page through page_id. It can also delete all layouts of a page in one statement.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.customisation.model.Layout;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class LayoutDAO extends BaseDAO<Layout> {

	public static final String TABLE_NAME = "layout";
	public static final String PAGE_ID = "page_id";
	public static final String NAME = "name";
	/**
	 * label_id holds the layout's active flag rather than a label reference. values writes
	 * isActive() there as 1 or 0, fromCursor reads it back as a boolean, and it defaults to 1.
	 */
	public static final String CREATE_SQL = "CREATE TABLE layout (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, page_id INTEGER, label_id INTEGER(1) DEFAULT 1);";
	private static final LayoutDAO instance = new LayoutDAO();

	public static LayoutDAO getInstance() {
		return instance;
	}

	private LayoutDAO() {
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
	public ContentValues values(Layout value) {
		ContentValues values = new ContentValues();
		values.put("_id", value.getId());
		values.put(NAME, value.getName());
		values.put(PAGE_ID, value.getPageId());
		values.put("label_id", value.isActive() ? 1 : 0);
		return values;
	}

	@Override
	public Layout fromCursor(Cursor cursor) {
		Layout res = new Layout();
		res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		res.setName(CursorUtils.extractStringOrNull(cursor, "name"));
		res.setPageId(CursorUtils.extractLongOrNull(cursor, PAGE_ID));
		res.setActive(CursorUtils.extractBoolean(cursor, "label_id"));
		return res;
	}

	public void deleteLayoutsForPage(Long pageId) {
		// Removes every layout whose page_id equals the given id. No foreign keys are declared, so
		// rows in other tables are left as they are.
		getDb().delete(getTableName(), PAGE_ID + " = ?", new String[] { String.valueOf(pageId) });
	}
}
