/*
 * Maps StructureRelation objects to rows of the structure_relations table and back, and runs the
 * lookups on that table. Each row links a master structure at a given version to a detail
 * structure under a name, with a set of 0/1 flags and a color. Every finder queries through getDb,
 * turns each row into an object with fromCursor, and closes the cursor; values does the reverse
 * for writes. CREATE_SQL builds the full table, while each ALTER_TABLE_ string adds one column to
 * an older table. One eagerly built instance is shared through getInstance.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.StructureRelation;

import java.util.ArrayList;
import java.util.List;

public class StructureRelationDAO extends BaseDAO<StructureRelation> {
    /**
     * Built once at class load; the private constructor keeps callers on getInstance.
     */
    private static final StructureRelationDAO instance = new StructureRelationDAO();

    public static final String MASTER_STRUCTURE_ID = "master_structure_id";
    public static final String NAME = "name";

    public static final String TABLE_NAME = "structure_relations";
    /**
     * The master side references structures by the pair (_id, version), so one master id can own a
     * different relation set per version; the detail side references only the structure id.
     */
    public static final String CREATE_SQL = "CREATE TABLE structure_relations (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "master_structure_id INTEGER, " +
            "master_structure_version INTEGER, " +
            "detail_structure_id INTEGER, " +
            "name TEXT, " +
            "is_create INTEGER(1), " +
            "is_select INTEGER(1) DEFAULT 1, " +
            "is_edit INTEGER(1), " +
            "is_multi INTEGER(1), " +
            "is_gridview INTEGER(1), " +
            "is_countable INTEGER(1) DEFAULT 0, " +
            "is_support INTEGER(1) DEFAULT 0, " +
            "color TEXT, " +
            "FOREIGN KEY(master_structure_id, master_structure_version) REFERENCES structures(_id, version), " +
            "FOREIGN KEY(detail_structure_id) REFERENCES structures(_id));";

    /**
     * Adds the is_support column despite the constant's name; like the other three, its column
     * definition is already in CREATE_SQL, so a freshly created table has the column without this
     * step.
     */
    public static final String ALTER_TABLE_ADD_POSITION = BaseDAO.createAlter(TABLE_NAME, "is_support INTEGER(1) DEFAULT 0");
    public static final String ALTER_TABLE_ADD_COLOR = BaseDAO.createAlter(TABLE_NAME, "color TEXT");
    public static final String ALTER_TABLE_ADD_IS_COUNTABLE = BaseDAO.createAlter(TABLE_NAME, "is_countable INTEGER(1) DEFAULT 0");
    public static final String ALTER_TABLE_ADD_IS_SELECT = BaseDAO.createAlter(TABLE_NAME, "is_select INTEGER(1) DEFAULT 1");

    private StructureRelationDAO() {
    }

    public static StructureRelationDAO getInstance() {
        return instance;
    }

    /**
     * Returns the relations of one master at one exact version, or an empty list when none match.
     */
    public List<StructureRelation> findByStructure(Long structureId, int version) {
        Cursor cursor = getDb().query(TABLE_NAME, null, MASTER_STRUCTURE_ID + " = ? AND master_structure_version = ?", new String[]{String.valueOf(structureId), String.valueOf(version)}, null, null, null);
        List<StructureRelation> result = new ArrayList<StructureRelation>();

        if (cursor.moveToFirst()) {
            do {
                result.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Unlike findByStructure, this ignores master_structure_version, so a master with relations at
     * versions 1 and 2 yields both sets mixed in one list.
     */
    public List<StructureRelation> findByStructureId(Long masterStructureId) {
        Cursor cursor = getDb().query(TABLE_NAME, null, MASTER_STRUCTURE_ID + "= ?", new String[]{String.valueOf(masterStructureId)}, null, null, null);
        List<StructureRelation> result = new ArrayList<StructureRelation>();

        if (cursor.moveToFirst()) {
            do {
                result.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public List<StructureRelation> findDocumentParentRelations(Long masterStructureId) {
        // For each relation name under this master, the subquery finds the highest
        // master_structure_version holding that name, and the join keeps only rows at that
        // version. Example: name "a" at versions 1 and 2 and name "b" only at version 1 returns
        // the version-2 "a" rows and the version-1 "b" rows.
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" sr ").
                append("INNER JOIN ").
                append("    (SELECT name, MAX(master_structure_version) AS MaxVersion ").
                append("    FROM ").append(TABLE_NAME).append(" WHERE ").append(MASTER_STRUCTURE_ID).append(" = ?").
                append("    GROUP BY name) NameAndMaxVersion ").
                append("ON sr.name = NameAndMaxVersion.name AND sr.master_structure_version = NameAndMaxVersion.MaxVersion ").
                append("WHERE sr.").append(MASTER_STRUCTURE_ID).append(" = ?");

        // The master id is bound twice: once for the subquery filter and once for the outer WHERE,
        // which keeps rows of other masters that share a name and version out of the result.
        Cursor cursor = getDb().rawQuery(query.toString(), new String[]{masterStructureId.toString(), masterStructureId.toString()});

        List<StructureRelation> result = new ArrayList<StructureRelation>();

        if (cursor.moveToFirst()) {
            do {
                result.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * The filter has no detail id, so several rows can share a master, version and name, and all
     * of them are returned.
     */
    public List<StructureRelation> getByMasterAndName(long structureId, long version, String name) {
        Cursor cursor = getDb().query(TABLE_NAME, null, MASTER_STRUCTURE_ID + " = ? AND " +
                        "master_structure_version" + " = ? AND " +
                        StructureRelationDAO.NAME + " = ?",
                new String[]{String.valueOf(structureId), String.valueOf(version), name}, null, null, null);

        List<StructureRelation> relations = new ArrayList<StructureRelation>();

        if (cursor.moveToFirst()) {
            do {
                relations.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return relations;
    }

    /**
     * Find the Structure relation ID linking 2 structures
     *
     * @param structureRelation the structure relation
     * @return the ID of the relation between the two structures
     */
    public Long getIdByStructureRelation(StructureRelation structureRelation) {
        Long id = null;
        // Matches on detail id, master id, master version and name and reads only _id; if several
        // rows match, the first returned row's id wins, and null comes back when none match.
        Cursor cursor = getDb().query(StructureRelationDAO.TABLE_NAME, new String[]{"_id"},
                " detail_structure_id" + "= ? " +
                        " AND " + StructureRelationDAO.MASTER_STRUCTURE_ID + " = ? " +
                        " AND " + "master_structure_version" + " = ? " +
                        " AND " + StructureRelationDAO.NAME + " = ?",
                new String[]{String.valueOf(structureRelation.getDetailStructureId()), String.valueOf(structureRelation.getMasterStructureId()),
                        String.valueOf(structureRelation.getMasterStructureVersion()), structureRelation.getName()
                }, null, null, null);

        if (cursor.moveToFirst()) {
            id = CursorUtils.extractLongOrNull(cursor, "_id");
        }
        cursor.close();

        return id;
    }

    public int removeRelations(Long detailStructureId, Long[] unwantedStructureRelationIds) {
        SQLiteDatabase db = getDb();

        // Deletes every relation pointing at this detail structure except those whose ids are
        // listed. The ids are written into the SQL text as a comma list, and only the detail id is
        // a bound parameter. Example: detail 9 with ids {4, 7} gives " detail_structure_id=? and
        // _id not in (4,7)" with 9 bound.
        StringBuilder whereQueryBuilder = new StringBuilder(" detail_structure_id" + "=?");
        whereQueryBuilder.append(" and ").append("_id").append(" not in (");
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < unwantedStructureRelationIds.length; i++) {
            stringBuilder.append(unwantedStructureRelationIds[i]);
            if (i < unwantedStructureRelationIds.length - 1) {
                stringBuilder.append(',');
            }
        }
        whereQueryBuilder.append(stringBuilder.toString()).append(')');

        // Returns the number of rows deleted, as SQLiteDatabase.delete reports it.
        return db.delete(StructureRelationDAO.TABLE_NAME, whereQueryBuilder.toString(), new String[]{String.valueOf(detailStructureId)});
    }

    @Override
    public StructureRelation findByValues(StructureRelation structureRelation) {
        // Uses the same four fields as getIdByStructureRelation but returns the whole first
        // matching row as an object, or null when none match.
        Cursor cursor = getDb().rawQuery("SELECT * FROM structure_relations WHERE " +
                MASTER_STRUCTURE_ID + " = ? AND " +
                "master_structure_version" + " = ? AND " +
                "detail_structure_id" + " = ? AND " +
                NAME + " = ?", new String[]{
                String.valueOf(structureRelation.getMasterStructureId()),
                String.valueOf(structureRelation.getMasterStructureVersion()),
                String.valueOf(structureRelation.getDetailStructureId()),
                structureRelation.getName()
        });

        StructureRelation relation = null;

        if (cursor.moveToFirst()) {
            relation = fromCursor(cursor);
        }
        cursor.close();

        return relation;
    }

    @Override
    public ContentValues values(StructureRelation structureRelation) {
        ContentValues contentValues = new ContentValues();

        // Every column is put on each call, so the DEFAULT values in CREATE_SQL do not take effect
        // for rows written from this map; they fill rows that already existed when an ALTER string
        // added the column.
        contentValues.put("_id", structureRelation.getId());
        contentValues.put(MASTER_STRUCTURE_ID, structureRelation.getMasterStructureId());
        contentValues.put("master_structure_version", structureRelation.getMasterStructureVersion());
        contentValues.put("detail_structure_id", structureRelation.getDetailStructureId());
        contentValues.put(NAME, structureRelation.getName());
        contentValues.put("is_create", structureRelation.isCreate());
        contentValues.put("is_select", structureRelation.isSelect());
        contentValues.put("is_multi", structureRelation.isMulti());
        contentValues.put("is_edit", structureRelation.isEdit());
        contentValues.put("is_gridview", structureRelation.isGridview());
        contentValues.put("is_countable", structureRelation.isCountable());
        contentValues.put("is_support", structureRelation.isSupportPos());
        contentValues.put("color", structureRelation.getColor());
        return contentValues;
    }

    @Override
    public StructureRelation fromCursor(Cursor cursor) {
        // The constructor takes no id, so _id is set afterwards. A NULL version reads as 0, NULL
        // ids and text stay null, and each flag column becomes a boolean through extractBoolean.
        StructureRelation structureRelation = new StructureRelation(
                CursorUtils.extractLongOrNull(cursor, MASTER_STRUCTURE_ID),
                CursorUtils.extractLongOrNull(cursor, "detail_structure_id"),
                CursorUtils.extractIntOrZero(cursor, "master_structure_version"),
                CursorUtils.extractStringOrNull(cursor, NAME),
                CursorUtils.extractStringOrNull(cursor, "color"),
                CursorUtils.extractBoolean(cursor, "is_create"),
                CursorUtils.extractBoolean(cursor, "is_select"),
                CursorUtils.extractBoolean(cursor, "is_edit"),
                CursorUtils.extractBoolean(cursor, "is_multi"),
                CursorUtils.extractBoolean(cursor, "is_gridview"),
                CursorUtils.extractBoolean(cursor, "is_countable"),
                CursorUtils.extractBoolean(cursor, "is_support")
        );
        structureRelation.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        return structureRelation;

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
