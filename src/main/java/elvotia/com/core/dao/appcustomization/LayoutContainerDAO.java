/*
 * Maps LayoutContainer rows to and from the layout_container table in the user database. Each row
 * is a layout id plus x, y, width and height integers. fromCursor and values mirror each other
 * column for column. One eagerly built instance is shared through getInstance.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.LayoutContainer;
import elvotia.com.core.util.CursorUtils;

public class LayoutContainerDAO extends BaseDAO<LayoutContainer> {
    private static final LayoutContainerDAO layoutContainerInstance = new LayoutContainerDAO();
	public static final String TABLE_NAME = "layout_container";
	/**
	 * Position and size are plain nullable INTEGER columns; only _id is generated, by
	 * AUTOINCREMENT.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"layout_id INTEGER, " +
			"x INTEGER, " +
			"y INTEGER, " +
			"width INTEGER, " +
			"height INTEGER);";
	public static final String LAYOUT_ID = "layout_id";
	public static final String X = "x";
	public static final String Y = "y";

    private LayoutContainerDAO(){}

    public static LayoutContainerDAO getInstance(){
        return layoutContainerInstance;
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
	public LayoutContainer fromCursor(Cursor cursor) {
		LayoutContainer layoutContainer = new LayoutContainer();
		layoutContainer.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		layoutContainer.setLayoutId(CursorUtils.extractLongOrNull(cursor,LAYOUT_ID));
		// Geometry is read with extractIntOrZero, unlike the id columns, which use
		// extractLongOrNull.
		layoutContainer.setX(CursorUtils.extractIntOrZero(cursor,X));
		layoutContainer.setY(CursorUtils.extractIntOrZero(cursor, Y));
		layoutContainer.setWidth(CursorUtils.extractIntOrZero(cursor, "width"));
		layoutContainer.setHeight(CursorUtils.extractIntOrZero(cursor, "height"));

		return layoutContainer;
	}

	@Override
	public ContentValues values(LayoutContainer layoutcontainer) {
		ContentValues values = new ContentValues();
		// A null id is stored as NULL, letting SQLite assign one when this map is inserted.
		values.put("_id", layoutcontainer.getId());
		values.put(LAYOUT_ID, layoutcontainer.getLayoutId());
		values.put(X, layoutcontainer.getX());
		values.put(Y, layoutcontainer.getY());
		values.put("width", layoutcontainer.getWidth());
		values.put("height", layoutcontainer.getHeight());

		return values; 
	}
}
