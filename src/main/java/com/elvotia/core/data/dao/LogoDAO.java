/*
 * Stores logo records in the "logos" table, each with a structure field id, a URL and a file name,
 * through one eager instance. values() and fromCursor() map rows. Lookups and deletes go by
 * structure field id, which LineDAO.delete uses when removing a line of a logo field.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.Logo;

public class LogoDAO extends BaseDAO<Logo> {

	public static final String CREATE_SQL = "create table " + LogoDAO.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, structure_field_id INTEGER, logo_url TEXT, logo_filename TEXT);";
	/**
	 * IF NOT EXISTS makes running this statement again harmless.
	 */
	public static final String CREATE_INDEX_ONSTRUCTURE_FIELD_ID ="CREATE INDEX IF NOT EXISTS idx_" + LogoDAO.TABLE_NAME + "_" + LogoDAO.STRUCTURE_FIELD_ID + " ON " + LogoDAO.TABLE_NAME + " (" + LogoDAO.STRUCTURE_FIELD_ID + ")";

	public static final String TABLE_NAME = "logos";
	public static final String LOGO_URL = "logo_url";
	public static final String STRUCTURE_FIELD_ID = "structure_field_id";

	private static final LogoDAO instance = new LogoDAO();

	private LogoDAO() {
	}

	public static LogoDAO getInstance() {
		return LogoDAO.instance;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues values(final Logo item) {
		final ContentValues values = new ContentValues();
		values.put("_id", item.getId());
		values.put(LogoDAO.STRUCTURE_FIELD_ID, item.getStructureFieldId());
		values.put(LogoDAO.LOGO_URL, item.getUrl());
		// The "logo_filename" literal must match the column in CREATE_SQL and the name read in
		// fromCursor.
		values.put("logo_filename", item.getFileName());
		return values;
	}

	@Override
	public Logo fromCursor(final Cursor cursor) {
		final Logo logo = new Logo();
		logo.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		logo.setStructureFieldId(CursorUtils.extractLongOrNull(cursor, LogoDAO.STRUCTURE_FIELD_ID));
		logo.setUrl(CursorUtils.extractStringOrNull(cursor, LogoDAO.LOGO_URL));
		logo.setFileName(CursorUtils.extractStringOrNull(cursor, "logo_filename"));
		return logo;
	}

	public void deleteByStructureFieldId(final Long structureFieldId) {
		// This removes every logo row attached to the structure field, however many there are.
		getDb().delete(getTableName(), " " + LogoDAO.STRUCTURE_FIELD_ID + " = ?", idArgs(structureFieldId));
	}

	public Logo findByStructureFieldId(final Long structureFieldId) {
		// A null structureFieldId throws NullPointerException from toString() before any query
		// runs.
		return findFirstByField(LogoDAO.STRUCTURE_FIELD_ID, structureFieldId.toString());
	}
}
