/*
 * Maps rows of the structure_field_relations link table, each pairing a structure field id with a
 * relation id, to StructureFieldRelations objects and back. It also checks whether a given pair is
 * already stored. Callers share one instance from getInstance.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.util.CursorUtils;

public class StructureFieldRelationsDAO extends BaseDAO<StructureFieldRelations> {

    public final static String TABLE_NAME = "structure_field_relations";

    public final static String STRUCTURE_FIELD_ID = "structure_field_id";

    public final static String RELATION_ID = "relation_id";

    public final static String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + STRUCTURE_FIELD_ID+" INTEGER, "
                + RELATION_ID+" INTEGER, "
                + "FOREIGN KEY ( "+STRUCTURE_FIELD_ID+" ) REFERENCES "+StructureFieldDAO.TABLE_NAME+"(_id), "
                + "FOREIGN KEY("+RELATION_ID+") REFERENCES structure_relations(_id), "
                + " UNIQUE("+STRUCTURE_FIELD_ID+", "+RELATION_ID+")"
            + ") ;";

    private static final StructureFieldRelationsDAO instance = new StructureFieldRelationsDAO();

    private StructureFieldRelationsDAO(){}

    public static StructureFieldRelationsDAO getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public StructureFieldRelations fromCursor(Cursor cursor) {
        final StructureFieldRelations sfr = new StructureFieldRelations();
        sfr.setId(CursorUtils.extractLongOrNull(cursor, BaseColumns._ID));
        sfr.setSfId(CursorUtils.extractLongOrNull(cursor, STRUCTURE_FIELD_ID));
        sfr.setRelationId(CursorUtils.extractLongOrNull(cursor, RELATION_ID));
        return sfr;
    }

    @Override
    public ContentValues values(StructureFieldRelations model) {
        final ContentValues value = new ContentValues();
        value.put(BaseColumns._ID, model.getId());
        value.put(STRUCTURE_FIELD_ID,model.getSfId());
        value.put(RELATION_ID,model.getRelationId());
        return value;
    }

    /**
     * Reads only _id and returns true as soon as any row has the pair. The cursor is closed before
     * the result is returned.
     */
    public boolean exist(long sfId, long relId){
        final Cursor c = getDb().query(getTableName(),new String[]{BaseColumns._ID},STRUCTURE_FIELD_ID+" = ? AND "+RELATION_ID+" = ?"
                ,new String[]{String.valueOf(sfId),String.valueOf(relId)},null,null,null);
        boolean res = c.getCount()>0;
        c.close();
        return res;
    }
}
