/*
 * Maintains a join table that links a structure field row to a relation row, with foreign keys to
 * both tables and a UNIQUE constraint on the pair. The shared instance maps
 * StructureFieldRelations objects to rows and back, finds a link by its pair of ids, and checks
 * whether a pair is already stored.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.StructureFieldRelations;

public class StructureFieldRelationsDAO extends BaseDAO<StructureFieldRelations> {

    public static final String TABLE_NAME = "structure_field_relations";
    public static final String STRUCTURE_FIELD_ID = "structure_field_id";
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
      + STRUCTURE_FIELD_ID + " INTEGER, relation_id INTEGER, FOREIGN KEY(" + STRUCTURE_FIELD_ID + ") REFERENCES "
      + StructureFieldDAO.TABLE_NAME + "(_id), FOREIGN KEY(relation_id) REFERENCES "
      + "structure_relations(_id), UNIQUE(" + STRUCTURE_FIELD_ID + ", relation_id));";

    private static final StructureFieldRelationsDAO instance = new StructureFieldRelationsDAO();

    private StructureFieldRelationsDAO() {
    }

    @Override
    public ContentValues values(final StructureFieldRelations sfr) {
        final ContentValues values = new ContentValues();
        // The id is put even when it is null. SQLite then gives an INTEGER PRIMARY KEY column a
        // new rowid on insert, so new links need no id.
        values.put("_id", sfr.getId());
        values.put("structure_field_id", sfr.getSfId());
        values.put("relation_id", sfr.getRelationId());
        return values;
    }

    @Override
    public StructureFieldRelations fromCursor(final Cursor cursor) {
        // Both ids are unboxed to long, because the model is built from primitive values.
        final StructureFieldRelations sfr = new StructureFieldRelations(CursorUtils.extractLongOrNull(cursor, STRUCTURE_FIELD_ID).longValue(), CursorUtils.extractLongOrNull(cursor, "relation_id").longValue());
        sfr.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        return sfr;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static StructureFieldRelationsDAO getInstance() {
        return instance;
    }

    @Override
    public StructureFieldRelations findByValues(final StructureFieldRelations sfr) {
        final String[] params = new String[]{String.valueOf(sfr.getSfId()), String.valueOf(sfr.getRelationId())};
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sb.append(STRUCTURE_FIELD_ID).append(" = ? AND relation_id = ?");
        // Because the table is unique on this pair, at most one row matches; null means the link
        // is not stored.
        final Cursor c = getDb().rawQuery(sb.toString(), params);
        final StructureFieldRelations sf = c.moveToFirst() ? fromCursor(c) : null;
        c.close();
        return sf;
    }

    public boolean exist(final long sfId, final long relationId) {
        final String[] params = new String[]{String.valueOf(sfId), String.valueOf(relationId)};
        final Cursor cursor = getDb().query(TABLE_NAME, new String[]{"_id"}, STRUCTURE_FIELD_ID + " = ? AND relation_id = ?", params, null, null, null);
        // Only _id is fetched since the method just tests whether any row exists.
        final boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
}
