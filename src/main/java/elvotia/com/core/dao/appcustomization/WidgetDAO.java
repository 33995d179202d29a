/*
 * Maps rows of the "widget" table in the user database to Widget objects and back, through one
 * shared instance built on BaseDAO. fromCursor and values translate the same ten columns in
 * opposite directions, so a column added to CREATE_SQL needs a matching line in both. findByValues
 * looks up one widget by its page and position, and deleteWidgetsForPage removes all widgets of a
 * page at once. The widget's index is stored in the "position" column.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Widget;
import elvotia.com.core.util.CursorUtils;

public class WidgetDAO extends BaseDAO<Widget> {

    public static final String TABLE_NAME = "widget";

    /**
     * Column that holds a widget's index within its page; findByValues builds its query with it.
     */
    public static final String INDEX = "position";

    public static final String CREATE_SQL = new StringBuilder()
            .append("CREATE TABLE ").append(TABLE_NAME).append(" (")
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append("page_id INTEGER, ")
            .append("label_id INTEGER, ")
            .append("type TEXT, ")
            .append("position INTEGER, ")
            .append("color TEXT, ")
            .append("target TEXT, ")
            .append("icon_type TEXT, ")
            .append("icon_value TEXT, ")
            .append("background TEXT")
            .append(");")
            .toString();

    private static final WidgetDAO instance = new WidgetDAO();

    private WidgetDAO() {}

    public static WidgetDAO getInstance() {
        return instance;
    }

    @Override
    protected SQLiteDatabase getDb() {
        // All reads and writes go to the user database obtained from the application field
        // inherited from BaseDAO.
        return application.getUserDb();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Widget fromCursor(Cursor c) {
        final Widget w = new Widget();
        w.setId(CursorUtils.extractLongOrNull(c, "_id"));
        w.setPageId(CursorUtils.extractLongOrNull(c, "page_id"));
        w.setType(CursorUtils.extractStringOrNull(c, "type"));
        w.setLabelId(CursorUtils.extractLongOrNull(c, "label_id"));
        // A null or absent position reads as 0, while every other nullable column stays null.
        w.setIndex(CursorUtils.extractIntOrZero(c, "position"));
        w.setColor(CursorUtils.extractStringOrNull(c, "color"));
        w.setTarget(CursorUtils.extractStringOrNull(c, "target"));
        w.setIconType(CursorUtils.extractStringOrNull(c, "icon_type"));
        w.setIconValue(CursorUtils.extractStringOrNull(c, "icon_value"));
        w.setBackground(CursorUtils.extractStringOrNull(c, "background"));
        return w;
    }

    @Override
    public ContentValues values(Widget widget) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", widget.getId());
        cv.put("page_id", widget.getPageId());
        cv.put("type", widget.getType());
        cv.put("label_id", widget.getLabelId());
        cv.put("position", Integer.valueOf(widget.getIndex()));
        cv.put("color", widget.getColor());
        cv.put("target", widget.getTarget());
        cv.put("icon_type", widget.getIconType());
        cv.put("icon_value", widget.getIconValue());
        cv.put("background", widget.getBackground());
        return cv;
    }

    @Override
    public Widget findByValues(Widget obj)
    {
        // The page id must be non-null because toString is called on it; when several rows share
        // page and position, only the first returned row is used.
        Cursor cursor = getDb().rawQuery("select * from " + TABLE_NAME + " where page_id = ? and " + INDEX + " = ?", new String[] {
                obj.getPageId().toString(), String.valueOf(obj.getIndex())});
        Widget entity = null;
        if (cursor.moveToFirst()) {
            entity = fromCursor(cursor);
        }
        cursor.close();
        return entity;
    }

    public void deleteWidgetsForPage(Long pageId) {
        // Deletes every widget whose page_id matches; a page with no widgets simply deletes
        // nothing.
        getDb().delete(getTableName(), "page_id = ?", new String[] {String.valueOf(pageId)});
    }

}
