/*
 * Maps layout_container rows to LayoutContainer objects and back. Each row is a rectangle given by
 * x, y, width and height, tied to a layout through layout_id. Like the other DAOs here it is a
 * single shared instance over the user database, and it adds no lookup of its own.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.customisation.model.LayoutContainer;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class LayoutContainerDAO extends BaseDAO<LayoutContainer>
{
	public static final String TABLE_NAME = "layout_container";
	public static final String LAYOUT_ID = "layout_id";
	public static final String X = "x";
	public static final String Y = "y";
	/**
	 * Position and size are stored as plain integers with no declared unit; fromCursor reads them
	 * with extractIntOrZero into int fields.
	 */
	public static final String CREATE_SQL = "CREATE TABLE layout_container (_id INTEGER PRIMARY KEY AUTOINCREMENT, layout_id INTEGER, x INTEGER, y INTEGER, width INTEGER, height INTEGER);";
	private static final LayoutContainerDAO instance = new LayoutContainerDAO();

	public static LayoutContainerDAO getInstance() 
	{
		return instance;
	}

	private LayoutContainerDAO() { }

	@Override
	protected SQLiteDatabase getDb() 
	{
		return application.getUserDb();
	}

	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

	@Override
	public ContentValues values(LayoutContainer value) 
	{
		ContentValues values = new ContentValues();
		// If getId() is null, a NULL is put for the INTEGER PRIMARY KEY column, which lets SQLite
		// assign the next row id on insert.
		values.put("_id", value.getId());
		values.put(LAYOUT_ID, value.getLayoutId());
		values.put(X, value.getX());
		values.put(Y, value.getY());
		values.put("width", value.getWidth());
		values.put("height", value.getHeight());
		return values;
	}

	@Override
	public LayoutContainer fromCursor(Cursor cursor) 
	{
		LayoutContainer res = new LayoutContainer();
		res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		res.setLayoutId(CursorUtils.extractLongOrNull(cursor, LAYOUT_ID));
		res.setX(CursorUtils.extractIntOrZero(cursor, X));
		res.setY(CursorUtils.extractIntOrZero(cursor, Y));
		res.setWidth(CursorUtils.extractIntOrZero(cursor, "width"));
		res.setHeight(CursorUtils.extractIntOrZero(cursor, "height"));
		return res;
	}
}
