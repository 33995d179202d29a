/*
 * Maps rows that link a master structure, identified by id and version, to a detail structure,
 * converting them to StructureRelation objects and back through one shared instance. The query
 * methods each open a cursor with getDb(), convert rows with fromCursor, and close the cursor
 * before returning. Some queries select only part of the columns, so the fields outside that
 * projection depend on how CursorUtils handles an absent column. Schema text for a fresh table and
 * for adding later columns to an existing one is kept in constants.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class StructureRelationDAO extends BaseDAO<StructureRelation> {

    public static final String TABLE_NAME = "structure_relations";

    /**
     * Only these three column names are constants; the other columns are written as literals in
     * each query, so renaming a column means editing every string.
     */
    public static final String MASTER_STRUCTURE_ID = "master_structure_id";
    public static final String NAME = "name";
    public static final String IS_CREATE = "is_create";

    /**
     * The composite foreign key ties each relation to one specific version of its master, while
     * the detail side references only the structure id.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MASTER_STRUCTURE_ID + " INTEGER, " +
                    "master_structure_version INTEGER, " +
                    "detail_structure_id INTEGER, " +
                    NAME + " TEXT, " +
                    "is_multi INTEGER(1), " +
                    "is_create INTEGER(1), " +
                    "is_edit INTEGER(1), " +
                    "is_gridview INTEGER(1), " +
                    "is_countable INTEGER(1), " +
                    "is_support INTEGER(1) DEFAULT 0, " +
                    "color TEXT, " +
                    "FOREIGN KEY(master_structure_id, master_structure_version) REFERENCES structures(_id, version), " +
                    "FOREIGN KEY(detail_structure_id) REFERENCES structures(_id)" +
                ");";

    /**
     * The three statements add is_support, color and is_countable to tables made before those
     * columns existed. A fresh CREATE_SQL already contains all three, so they apply only to older
     * tables.
     */
    public static final String ALTER_TABLE_ADD_POSITION = addColumnSql(TABLE_NAME, "is_support INTEGER(1) DEFAULT 0");
    public static final String ALTER_TABLE_ADD_COLOR = addColumnSql(TABLE_NAME, "color TEXT");
    public static final String ALTER_TABLE_ADD_IS_COUNTABLE = addColumnSql(TABLE_NAME, "is_countable INTEGER(1) DEFAULT 0");

    /**
     * Eager singleton; the private constructor stops any other instance from being made.
     */
    private static final StructureRelationDAO INSTANCE = new StructureRelationDAO();

    private StructureRelationDAO() {}

    public static StructureRelationDAO getInstance() {
        return INSTANCE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public StructureRelation fromCursor(final Cursor dataCursor) {
        final StructureRelation structureRelation = new StructureRelation();
        structureRelation.setId(CursorUtils.extractLongOrNull(dataCursor, "_id"));
        structureRelation.setMasterStructureId(CursorUtils.extractLongOrNull(dataCursor, MASTER_STRUCTURE_ID));
        structureRelation.setMasterStructureVersion(CursorUtils.extractIntOrZero(dataCursor, "master_structure_version"));
        structureRelation.setDetailStructureId(CursorUtils.extractLongOrNull(dataCursor, "detail_structure_id"));
        structureRelation.setName(CursorUtils.extractStringOrNull(dataCursor, NAME));
        structureRelation.setIsCreate(CursorUtils.extractBoolean(dataCursor, IS_CREATE));
        structureRelation.setIsEdit(CursorUtils.extractBoolean(dataCursor, "is_edit"));
        structureRelation.setIsMulti(CursorUtils.extractBoolean(dataCursor, "is_multi"));
        structureRelation.setIsGridview(CursorUtils.extractBoolean(dataCursor, "is_gridview"));
        structureRelation.setCountable(CursorUtils.extractBoolean(dataCursor, "is_countable"));
        structureRelation.setSupportPos(CursorUtils.extractBoolean(dataCursor, "is_support"));
        structureRelation.setColor(CursorUtils.extractStringOrNull(dataCursor, "color"));

        return structureRelation;
    }

    @Override
    public ContentValues values(final StructureRelation structureRelation) {
        final ContentValues values = new ContentValues();

        values.put("_id", structureRelation.getId());
        values.put(MASTER_STRUCTURE_ID, structureRelation.getMasterStructureId());
        values.put("master_structure_version", structureRelation.getMasterStructureVersion());
        values.put("detail_structure_id", structureRelation.getDetailStructureId());
        values.put(NAME, structureRelation.getName());
        values.put(IS_CREATE, structureRelation.isCreate());
        values.put("is_multi", structureRelation.isMulti());
        values.put("is_edit", structureRelation.isEdit());
        values.put("is_gridview", structureRelation.isGridview());
        values.put("is_countable", structureRelation.isCountable());
        values.put("is_support", structureRelation.isSupportPos());
        values.put("color", structureRelation.getColor());

        return values;
    }

    /**
     * Deletes every relation whose detail is structureId except the listed ids, and returns the
     * number of rows removed. For example, structureId 7 with localIds {3, 5} removes the rows
     * with detail 7 whose _id is neither 3 nor 5. The output of joinIds is placed directly into
     * the SQL text.
     */
    public int removeRelations(final Long structureId, final Long[] localIds) {
        final String queryWhere = " detail_structure_id=? and _id not in (" + joinIds(localIds) + ")";

        return getDb().delete(TABLE_NAME, queryWhere, new String[]{String.valueOf(structureId)});
    }

    /**
     * Selects all columns. name is bound as a selection argument, and Android rejects a null bind
     * value, so name must not be null.
     */
    public List<StructureRelation> getByMasterAndName(final long masterStructureId, final long masterVersion, final String name) {
        final Cursor c = getDb().query(TABLE_NAME, null, "master_structure_id = ? AND master_structure_version = ? AND name = ?",
                new String[]{String.valueOf(masterStructureId), String.valueOf(masterVersion), name}, null, null, null);

        final List<StructureRelation> list = new ArrayList<>();
        // An empty result skips the loop and returns an empty list.
        if (c.moveToFirst()) {
            do {
                list.add(fromCursor(c));
            }
            while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Matches one exact master version and reads only nine columns.
     */
    public List<StructureRelation> findByStructure(final Long structureId, final int version) {
        final List<StructureRelation> structureRelationList = new ArrayList<>();

        final Cursor c = getDb().query(TABLE_NAME, new String[]{"_id", MASTER_STRUCTURE_ID,
                        "master_structure_version", "detail_structure_id", NAME, IS_CREATE,
                        "is_gridview", "is_edit", "is_multi"},
                MASTER_STRUCTURE_ID + "=? AND master_structure_version=?", new String[]{String.valueOf(structureId), String.valueOf(version)}, null, null, null);

        if (c.moveToFirst()) {
            do {
                structureRelationList.add(fromCursor(c));
            }
            while (c.moveToNext());
        }
        c.close();

        return structureRelationList;
    }

    /**
     * Unlike findByStructure, this returns relations for every version of the master and reads all
     * columns.
     */
    public List<StructureRelation> findByStructureId(final Long structureId) {
        final List<StructureRelation> structureRelationList = new ArrayList<>();

        final Cursor c = getDb().query(TABLE_NAME, null, MASTER_STRUCTURE_ID + "=?", new String[]{String.valueOf(structureId)}, null, null, null);

        if (c.moveToFirst()) {
            do {
                structureRelationList.add(fromCursor(c));
            }
            while (c.moveToNext());
        }
        c.close();

        return structureRelationList;
    }

    /**
     * Returns only the first row that matches all four keys, or null when none matches. A null id
     * becomes the text "null" through String.valueOf and matches no row. A null name fails at
     * binding.
     */
    public StructureRelation findByRel(StructureRelation sRel){
        Cursor c = getDb().query(TABLE_NAME,
                new String[]{"_id", MASTER_STRUCTURE_ID,
                        "master_structure_version", "detail_structure_id", NAME, IS_CREATE,
                        "is_gridview", "is_edit", "is_multi"},
                " detail_structure_id= ?  AND master_structure_id = ?  AND master_structure_version = ?  AND name = ?",

                new String[]{String.valueOf(sRel.getDetailStructureId()), String.valueOf(sRel.getMasterStructureId()),
                        String.valueOf(sRel.getMasterStructureVersion()), sRel.getName()}, null, null, null);

        StructureRelation structureRelation = null;

        if (c.moveToFirst()) {
            structureRelation = fromCursor(c);
        }
        c.close();
        return structureRelation;
    }
}
