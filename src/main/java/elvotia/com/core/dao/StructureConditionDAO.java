/*
 * Persists structure conditions, each stored as a row holding a condition text and the owning
 * structure id, plus a link table that pairs conditions with structure field ids. Reading by
 * structure id loads each condition and then its linked field ids, keeping only those fields that
 * StructureFieldDAO.findByPrimaryKey can resolve. Deleting a condition removes its row first and
 * then its link rows. The DAO is one shared instance reached through getInstance, and it exposes
 * the table and index DDL as constants.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.model.StructureCondition;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class StructureConditionDAO extends BaseDAO<StructureCondition> {

	public static final String TAG = "StructureConditionDAO";

	public static final String TABLE_NAME = "structure_conditions";
	public static final String STRUCTURE_ID = "structure_id";
	public static final String CONDITION = "condition_value";

	/**
	 * DDL for the condition table: an autoincrement _id, the condition text, and a foreign key
	 * from structure_id to the _id of the structures table.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CONDITION
			+ " TEXT, " + STRUCTURE_ID + " INTEGER," + " FOREIGN KEY(" + STRUCTURE_ID
			+ ") REFERENCES " + StructureDAO.TABLE_NAME + "(_id)" + ");";

	public static final String FIELD_ID = "structure_field_id";
	public static final String CONDITION_ID = "structure_condition_id";
	public static final String CONDITION_FIELD_TABLE = "structure_conditions_structure_fields";

	/**
	 * DDL for the link table pairing a field id with a condition id; it declares no primary key or
	 * unique constraint, so the same pair can be stored more than once.
	 */
	public static final String CREATE_CONDITION_FIELD_SQL = "CREATE TABLE "
			+ CONDITION_FIELD_TABLE + " (" + FIELD_ID + " INTEGER, "
			+ CONDITION_ID + " INTERNET," + " FOREIGN KEY(" + FIELD_ID
			+ ") REFERENCES structure_fields(_id),"
			+ " FOREIGN KEY(" + CONDITION_ID + ") REFERENCES " + TABLE_NAME
			+ "(_id)" + ");";
	
	/**
	 * These indexes back the two lookups below: conditions by structure id, and link rows by
	 * condition id.
	 */
	public static final String CREATE_INDEX_ON_STRUCTURE_ID = "CREATE INDEX IF NOT EXISTS idx_structure_conditions_structure_id ON structure_conditions (structure_id)";
	public static final String CREATE_INDEX_ON_CONDITION_ID = "CREATE INDEX IF NOT EXISTS idx_structure_conditions_structure_fields_structure_condition_id ON structure_conditions_structure_fields (structure_condition_id)";

	private static final StructureConditionDAO instance = new StructureConditionDAO();

	public static StructureConditionDAO getInstance() {
		return instance;
	}

	/**
	 * The positional format arguments fill the table and column names once, at class load; only
	 * the id is left as a bound placeholder.
	 */
	private static final String selectByStructureIdSql = String.format(
			"select * from %1$s where %2$s=?", TABLE_NAME, STRUCTURE_ID);
	private static final String selectFieldIdsSql = String.format(
			"select %1$s from %2$s where %3$s=?", FIELD_ID,
			CONDITION_FIELD_TABLE, CONDITION_ID);

	private StructureConditionDAO() {
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public StructureCondition fromCursor(Cursor c) {
		StructureCondition structureCondition = new StructureCondition();
		structureCondition.setStructureId(CursorUtils
				.extractLongOrNull(c, STRUCTURE_ID));
		structureCondition.setId(CursorUtils.extractLongOrNull(c, "_id"));
		structureCondition.setCondition(CursorUtils.extractStringOrNull(c, CONDITION));
		return structureCondition;
	}

	@Override
	public ContentValues values(StructureCondition o) {
		ContentValues values = new ContentValues();
		values.put("_id", o.getId());
		values.put(STRUCTURE_ID, o.getStructureId());
		values.put(CONDITION, o.getCondition());
		return values;
	}

	/**
	 * Runs one query for the conditions, then one link-table query per condition and one field
	 * lookup per linked id. A link row whose field is not found is skipped, so the condition's id
	 * list and field list stay aligned. An unknown structure id yields an empty list.
	 */
	public List<StructureCondition> findAllByStructureId(Long structureId) {
		Cursor cursor = getDb().rawQuery(selectByStructureIdSql,
				idArgs(structureId));
		List<StructureCondition> structureConditions = new ArrayList<StructureCondition>(
				cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				StructureCondition condition = fromCursor(cursor);
				List<Long> fields = this.findFieldIdsByConditionId(condition
						.getId());
				for (Long fieldId : fields) {
					StructureField structureField = StructureFieldDAO
							.getInstance().findByPrimaryKey(fieldId);
					if (structureField != null) {
						condition.addStructureFieldId(fieldId);
						condition.addStructureField(structureField);
					}
				}
				structureConditions.add(condition);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return structureConditions;
	}

	@Override
	public int delete(Long id) {
		int deleted = super.delete(id);
		this.deleteConditionFieldRelation(id);
		return deleted;
	}

	/**
	 * Link rows whose field id reads as null are dropped, and the finally block closes the cursor
	 * even if the query or the reading throws.
	 */
	public List<Long> findFieldIdsByConditionId(Long conditionId) {
		Cursor cursor = null;
		try {
			cursor = getDb().rawQuery(selectFieldIdsSql, idArgs(conditionId));
			List<Long> fieldIds = new ArrayList<Long>();
			if (cursor.moveToFirst()) {
				do {
					Long fieldId = CursorUtils.extractLongOrNull(cursor, FIELD_ID);
					if (fieldId != null) {
						fieldIds.add(fieldId);
					}
				} while (cursor.moveToNext());
			}
			return fieldIds;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Deletes every condition of the structure whose _id is not in except; for example, except {4,
	 * 7} keeps conditions 4 and 7 and deletes the others for that structure. joinIds builds the id
	 * list inline rather than as bound arguments. This touches only the condition table, not the
	 * link rows.
	 */
	public void removeConditions(Long structureId, Long[] except) {

		getDb()
				.delete(TABLE_NAME,
						" " + STRUCTURE_ID + "=? and _id not in ("+ joinIds(except) +")", new String[] { String.valueOf(structureId) });
	}

	/**
	 * Does nothing when either id is null.
	 */
	public void addFieldConditionRelation(Long fieldId, Long conditionId) {
		if (fieldId != null && conditionId != null) {
			Object args[] = { fieldId, conditionId };
			getDb()
					.execSQL(
							"INSERT INTO " + CONDITION_FIELD_TABLE + "("
									+ FIELD_ID + ", " + CONDITION_ID + ")"
									+ " VALUES(?, ?)", args);
		}
	}

	public void deleteConditionFieldRelation(Long conditionId) {
		getDb()
				.delete(CONDITION_FIELD_TABLE,
						" " + CONDITION_ID + " = ?", idArgs(conditionId));
	}

	/**
	 * Removes every link row for one field, across all conditions.
	 */
	public void deleteFieldConditionRelation(Long fieldId) {
		getDb().delete(CONDITION_FIELD_TABLE,
				" " + FIELD_ID + " = ?", idArgs(fieldId));
	}
	
	/**
	 * Empties the whole link table; the condition rows remain.
	 */
	public void deleteAllRelations() {
		getDb().delete(CONDITION_FIELD_TABLE,null,null);
	}
}
