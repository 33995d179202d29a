/*
 * Persists Logo records in the logos table, where each row links a structure field id to a logo
 * URL and a local file name. The singleton maps rows to Logo objects through fromCursor and back
 * through values. The two structure-field methods look up or remove logos by the field they belong
 * to.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.model.Logo;
import elvotia.com.core.util.CursorUtils;

public class LogoDAO extends BaseDAO<Logo> {
    public static final String CREATE_SQL = "create table logos (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "structure_field_id INTEGER, logo_url TEXT, logo_filename TEXT);";

    /**
     * The index on structure_field_id backs both the lookup and the delete by field.
     */
    public static final String CREATE_INDEX_ONSTRUCTURE_FIELD_ID = "CREATE INDEX IF NOT EXISTS idx_logos_structure_field_id ON logos (structure_field_id)";

    private static final LogoDAO instance = new LogoDAO();

    private LogoDAO() {
    }

    public static LogoDAO getInstance() {
        return instance;
    }

    /**
     * fieldId is converted with toString, so it must be non-null; the base helper receives the
     * column name and the id as text.
     */
    public Logo findByStructureFieldId(Long fieldId) {
        return findFirstByField("structure_field_id", fieldId.toString());
    }

    @Override
    public Logo fromCursor(Cursor cursor) {
        Logo logo = new Logo();
        logo.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        logo.setStructureFieldId(CursorUtils.extractLongOrNull(cursor, "structure_field_id"));
        logo.setUrl(CursorUtils.extractStringOrNull(cursor, "logo_url"));
        logo.setFileName(CursorUtils.extractStringOrNull(cursor, "logo_filename"));
        return logo;
    }

    @Override
    public String getTableName() {
        return "logos";
    }

    @Override
    public ContentValues values(Logo logo) {
        ContentValues values = new ContentValues();
        values.put("_id", logo.getId());
        values.put("structure_field_id", logo.getStructureFieldId());
        values.put("logo_url", logo.getUrl());
        values.put("logo_filename", logo.getFileName());
        return values;
    }

    /**
     * Removes every logo row for the field, whereas findByStructureFieldId returns a single Logo.
     */
    public void deleteByStructureFieldId(Long fieldId) {
        getDb().delete(getTableName(), " structure_field_id = ?", idArgs(fieldId));
    }
}
