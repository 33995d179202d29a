/*
 * Singleton DAO for the conditions table. It maps a Condition to a row holding its id, uuid, name,
 * cdt text and field list, and stores that list as a single comma-joined TEXT column.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.model.Condition;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.StringUtils;

import java.util.Arrays;

public class ConditionDAO extends BaseDAO<Condition> {

	public final static String TABLE_NAME = "conditions";

	public static final String	UUID									= "uuid";

	public final static String	CREATE_SQL							= "CREATE TABLE " + TABLE_NAME + " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + UUID + " TEXT, " + "name" + " TEXT, " + "cdt" + " TEXT, " + "fields" + " TEXT);";

	private static final ConditionDAO	instance								= new ConditionDAO();

	private ConditionDAO() {
	}

	public static ConditionDAO getInstance() {
		return instance;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Condition fromCursor(Cursor c) {
		Condition condition = new Condition();
		condition.setId(CursorUtils.extractLongOrNull(c, "_id"));
		condition.setCdt(CursorUtils.extractStringOrNull(c, "cdt"));
		condition.setUuid(CursorUtils.extractStringOrNull(c, UUID));
		condition.setName(CursorUtils.extractStringOrNull(c, "name"));
		String cursorFields = CursorUtils.extractStringOrNull(c, "fields");
		if (cursorFields != null && !cursorFields.isEmpty()) {
			// Stored text "a,b" reads back as [a, b]; a field name holding a comma would come back
			// split into two.
			String[] fields = cursorFields.split(",");
			condition.setFields(Arrays.asList(fields));
		}
		return condition;
	}

	@Override
	public ContentValues values(Condition condition) {
		ContentValues values = new ContentValues();
		// A null id is stored as NULL, and SQLite then assigns a new id to the INTEGER PRIMARY KEY
		// on insert.
		values.put("_id", condition.getId());
		values.put(UUID, condition.getUuid());
		values.put("name", condition.getName());
		values.put("cdt", condition.getCdt());
		// A null list is stored as "", which reads back with no fields set, so null does not come
		// back as an empty list.
		if (condition.getFields() == null) {
			values.put("fields", "");

		} else {
			values.put("fields", StringUtils.join((String[]) condition.getFields().toArray(new String[] {}), ","));
		}
		return values;
	}
}
