/*
 * Stores translated label text in the label table, where one _id names a label and each row holds
 * its value for one locale string in local. Lookups use both key columns. getNextId hands out an
 * id one above the current maximum, so that every locale row of a new label can share that id.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.customisation.model.Label;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class LabelDAO extends BaseDAO<Label> {

	public static final String TABLE_NAME = "label";
	/**
	 * The composite primary key allows one row per id and locale pair; inserting a second row for
	 * the same pair violates the key.
	 */
	public static final String CREATE_SQL = "CREATE TABLE label (_id INTEGER, local TEXT, value TEXT, PRIMARY KEY (_id, local));";

	private static final LabelDAO instance = new LabelDAO();

	public static LabelDAO getInstance() {
		return instance;
	}

	private LabelDAO() {
	}

	public Label findByIdAndLocal(Long id, String local) {
		Label result = null;
		// A null id or locale skips the query and returns null.
		if (id != null && local != null) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("select * from ");
			buffer.append(getTableName());
			buffer.append(" where ");
			buffer.append("_id");
			buffer.append("=? and ");
			buffer.append("local");
			buffer.append("=?");
			Cursor cursor = getDb().rawQuery(buffer.toString(), new String[] { id.toString(), local });
			if (cursor.moveToFirst()) {
				result = fromCursor(cursor);
			}
			cursor.close();
		}
		return result;
	}

	@Override
	protected SQLiteDatabase getDb() {
		return application.getUserDb();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public Long getNextId() {
		Long res = 0L;
		StringBuilder req = new StringBuilder();
		req.append("SELECT");
		req.append(" max(_id)");
		req.append(" AS max_id");
		req.append(" FROM ");
		req.append(TABLE_NAME);
		// An aggregate without GROUP BY yields one row even on an empty table. Example: with ids 3
		// and 7 stored, max_id is 7 and 8 is returned.
		Cursor cursor = getDb().rawQuery(req.toString(), null);
		if (cursor.moveToFirst()) {
			res = cursor.getLong(cursor.getColumnIndex("max_id"));
			cursor.close();
		}
		res++;
		return res;
	}

	@Override
	public Label findByValues(Label value) {
		return findByIdAndLocal(value.getId(), value.getLocal());
	}

	@Override
	public ContentValues values(Label value) {
		ContentValues values = new ContentValues();
		values.put("_id", value.getId());
		values.put("local", value.getLocal());
		values.put("value", value.getValue());
		return values;
	}

	@Override
	public Label fromCursor(Cursor cursor) {
		Label res = new Label();
		res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		res.setLocal(CursorUtils.extractStringOrNull(cursor, "local"));
		res.setValue(CursorUtils.extractStringOrNull(cursor, "value"));
		return res;
	}

}
