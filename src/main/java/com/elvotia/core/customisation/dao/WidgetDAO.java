/*
 * Persists Widget rows in the widget table of the user database through the BaseDAO contract,
 * using one shared instance. values turns a Widget into column values and fromCursor rebuilds a
 * Widget from a row with the same column names, so a saved widget reads back with the same fields.
 * findByValues and deleteWidgetsForPage identify widgets by their page and position.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.customisation.model.Widget;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class WidgetDAO extends BaseDAO<Widget> {
  /**
   * Each column matches a key written by values and read by fromCursor; position holds the
   * widget's index on its page.
   */
  public static final String CREATE_SQL = "CREATE TABLE widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, label_id INTEGER, type TEXT, position INTEGER, color TEXT, target TEXT, icon_type TEXT, icon_value TEXT, background TEXT);";
  public static final String INDEX = "position";
  public static final String TABLE_NAME = "widget";

  /**
   * Created eagerly when the class loads, and the private constructor keeps it the only instance.
   */
  private static final WidgetDAO instance = new WidgetDAO();

  public static WidgetDAO getInstance() {
    return instance;
  }

  private WidgetDAO() {}

  public void deleteWidgetsForPage(Long pageId) {
    // Removes every widget row whose page_id matches, passing the id as a bound argument.
    getDb().delete(getTableName(), "page_id = ?", new String[] { String.valueOf(pageId) });
  }

  @Override
  protected SQLiteDatabase getDb() {
    return application.getUserDb();
  }

  @Override
  public Widget findByValues(Widget widget) {
    final String query = "SELECT * FROM " + TABLE_NAME + " WHERE page_id = ? AND position = ?";
    // Looks up the row at the same page and position as the given widget, so getPageId() must be
    // non-null or toString throws.
    final Cursor cursor = getDb().rawQuery(query, new String[]{ widget.getPageId().toString(), String.valueOf(widget.getIndex()) });
    Widget foundModel = null;

    // Only the first matching row is used, and with no match the method returns null after closing
    // the cursor.
    if(cursor.moveToFirst()) {
      foundModel = fromCursor(cursor);
    }

    cursor.close();
    return foundModel;
  }

  @Override
  public ContentValues values(Widget widget) {
    ContentValues values =  new ContentValues();

    values.put("_id", widget.getId());
    values.put("page_id", widget.getPageId());
    values.put(Widget.Companion.getWIDGET_MODEL_KEY_TYPE(), widget.getType());
    values.put("label_id", widget.getLabelId());
    values.put("position", widget.getIndex());
    values.put(Widget.Companion.getWIDGET_MODEL_KEY_COLOR(), widget.getColor());
    values.put(Widget.Companion.getWIDGET_MODEL_KEY_TARGET(), widget.getTarget());
    values.put("icon_type", widget.getIconType());
    values.put("icon_value", widget.getIconValue());
    values.put(Widget.Companion.getWIDGET_MODEL_KEY_BACKGROUND(), widget.getBackground());

    return values;
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public Widget fromCursor(Cursor cursor) {
    // A null position column is read as 0, while the other columns come back null when empty.
    Widget widget = new Widget(
        CursorUtils.extractLongOrNull(cursor, "page_id"),
        CursorUtils.extractStringOrNull(cursor, Widget.Companion.getWIDGET_MODEL_KEY_TYPE()),
        CursorUtils.extractLongOrNull(cursor, "label_id"),
        CursorUtils.extractIntOrZero(cursor, "position"),
        CursorUtils.extractStringOrNull(cursor, Widget.Companion.getWIDGET_MODEL_KEY_COLOR()),
        CursorUtils.extractStringOrNull(cursor, Widget.Companion.getWIDGET_MODEL_KEY_TARGET()),
        CursorUtils.extractStringOrNull(cursor, "icon_type"),
        CursorUtils.extractStringOrNull(cursor, "icon_value"),
        CursorUtils.extractStringOrNull(cursor, Widget.Companion.getWIDGET_MODEL_KEY_BACKGROUND()));
    // The id is not a constructor argument, so it is set from _id after the widget is built.
    widget.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
    return widget;
  }
}
