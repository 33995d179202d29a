/*
 * Stores Label rows in which one numeric id can be shared by several rows that differ only in
 * local, so the pair (_id, local) names a single value. getNextId hands out an id one past the
 * current maximum for a new group of rows. findByIdAndLocal fetches a single entry, and
 * findByValues delegates to it with the entity's own id and local.
 */
package elvotia.com.core.dao.appcustomization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.dao.BaseDAO;
import elvotia.com.core.model.appcustomization.Label;
import elvotia.com.core.util.CursorUtils;

public class LabelDAO extends BaseDAO<Label> {
    private static final LabelDAO labelInstance = new LabelDAO();
	public static final String TABLE_NAME = "label";
	/**
	 * With a composite key and no AUTOINCREMENT, _id is not generated on insert; callers supply
	 * it, for example from getNextId.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
			"_id INTEGER, " +
			"local TEXT, " +
			"value TEXT, " +
			"PRIMARY KEY (_id, local)" +
			");";
	
	private LabelDAO() {
	}

    public static LabelDAO getInstance(){
        return labelInstance;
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
	public Label fromCursor(Cursor cursor) {
		Label label = new Label();

		label.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		label.setLocal(CursorUtils.extractStringOrNull(cursor, "local"));
		label.setValue(CursorUtils.extractStringOrNull(cursor, "value"));

		return label;
	}

	@Override
	public ContentValues values(Label label) {
		ContentValues values = new ContentValues();
		values.put("_id", label.getId());
		values.put("local", label.getLocal());
		values.put("value", label.getValue());

		return values; 
	}
	
	/**
	 * Computes max(_id) + 1 over the whole table; with ids 1, 2 and 5 present it returns 6.
	 */
	public Long getNextId() {
		String query = "select max(_id) as max_id from " + getTableName();
		SQLiteDatabase db = getDb();
		Cursor cursor = db.rawQuery(query, null);
		// Starts at 0 so that, when no row is read, the first id handed out is 1.
		Long maxId = 0l;
		
		if (cursor.moveToFirst()) {
			maxId = cursor.getLong(cursor.getColumnIndex("max_id"));
			cursor.close();
		}
		
		return ++maxId;
	}
	
	public Label findByIdAndLocal(Long id, String local) {
		// A missing id or local short-circuits to null without touching the database.
		if (id == null || local == null) {
			return null;
		}
		
		Label label = null;
		String query = "select * from " + getTableName() + " where _id=? and local=?";
		SQLiteDatabase db = getDb();
		Cursor cursor = db.rawQuery(query, new String[]{id.toString(), local});
		
		if (cursor.moveToFirst()) {
			label = fromCursor(cursor);
		}
		
		cursor.close();
		return label;
	}

	@Override
	public Label findByValues(Label label) {
		// Lookup goes only by the key pair; value plays no part in matching.
		return findByIdAndLocal(label.getId(), label.getLocal());
	}
}
