/*
 * Maps rows of the structure_fields SQLite table to StructureField objects and back, and runs the
 * field lookups the app needs for a structure and its versions. fromCursor and values are the two
 * halves of that mapping. Each finder sends one of the prepared SQL strings to getDb().rawQuery,
 * turns every row into a model through fromCursor, and closes the cursor. The schema strings
 * (create, index and ALTER statements) are public for database setup and upgrade. Callers share
 * one instance from getInstance. delete runs inside a PictbaseDB transaction and also removes a
 * list that no remaining field uses.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.StringUtils;
import elvotia.com.core.ws.model.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class StructureFieldDAO extends BaseDAO<StructureField> {

    public static final String TABLE_NAME = "structure_fields";

    public static final String DEPENDENT_FIELD_ID="dependent_field_id";

    public static final String READ_ONLY = "readOnly";

    public final static String RELATION_ID = "relation_id";

    /**
     * The unique(structure_id, version, name) clause allows a field name only once per structure
     * version, so an insert repeating that triple fails under SQLite's default conflict handling.
     * Columns declared DEFAULT 0 get 0 when an insert leaves them out. CONDITIONS_UUID holds the
     * comma-joined UUID list written by values.
     */
    public final static String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "server_id INTEGER, "
            + "structure_id INTEGER, "
            + "version INTEGER, "
            + "name TEXT, "
            + "type TEXT, "
            + "active INTEGER, "
            + "key_field INTEGER, "
            + "format_mask TEXT, "
            + "list_id INTEGER,"
            + "position INTEGER, "
            + "description TEXT, "
            + "prefill_value TEXT, "
            + "required INTEGER, "
            + "auto_fill INTEGER, "
            + "logo_url TEXT, "
            + "page_number INTEGER, "
            + "formula_value TEXT, "
            + "mobile_display TEXT, "
            + "relationfield TEXT, "
            + "scan_properties TEXT, "
            + "label_text TEXT, "
            + "tooltip TEXT, "
            + "max_limit REAL, "
            + "min_limit REAL, "
            + "scannable TEXT, "
            + "mapView INTEGER,"
            + "ratio TEXT,"
            + "resolution TEXT,"
            + "list_level INTEGER, "
            + "searchable INTEGER, "
            + "max INTEGER, "
            + "search_key TEXT, "
            + "display_mode INTEGER DEFAULT 0, "
            + "richtext INTEGER DEFAULT 0, "
            + READ_ONLY+ " INTEGER(1) DEFAULT 0, "
            + "banner INTEGER(1) DEFAULT 0,"
            + "multi INTEGER(1) DEFAULT 0,"
            + "structure_detail_id INTEGER DEFAULT 0, "
            + RELATION_ID+" INTEGER DEFAULT 0,"
            + "dependent_list INTEGER DEFAULT 0, "
            + "dependent_list_start_level INTEGER DEFAULT 0,"
            + DEPENDENT_FIELD_ID+" INTEGER DEFAULT 0, "
            + "dependent_list_max_level INTEGER DEFAULT 0, "
            + "CONDITIONS_UUID TEXT, "
            + "unique(structure_id, version, name)"
            + ")";


    public static final String CREATE_INDEX_ON_STRUCTURE_ID = createIndexSql(TABLE_NAME, new String[]{"structure_id"});

    public static final String CREATE_INDEX_ON_ACTIVE = createIndexSql(TABLE_NAME, new String[]{"active"});

    public static final String CREATE_INDEX_ON_KEY_FIELD = createIndexSql(TABLE_NAME, new String[]{"key_field"});

    /**
     * These ALTER statements add columns that CREATE_SQL already declares, so they are only for
     * tables created without them; SQLite rejects adding a column that already exists.
     */
    public final static String ALTER_ADD_COLUMN_MOBILE_DISPLAY = addColumnSql(TABLE_NAME, "mobile_display TEXT");

    public final static String ALTER_ADD_COLUMN_RELATIONFIELD = addColumnSql(TABLE_NAME, "relationfield TEXT");

    public final static String ALTER_ADD_COLUMN_MAX_LIMIT = addColumnSql(TABLE_NAME, "max_limit REAL");

    public final static String ALTER_ADD_COLUMN_MIN_LIMIT = addColumnSql(TABLE_NAME, "min_limit REAL");

    public final static String ALTER_ADD_COLUMN_RICH_TEXT = addColumnSql(TABLE_NAME, "richtext INTEGER");

    public final static String ALTER_ADD_COLUMN_SCAN_PROPERTIES = addColumnSql(TABLE_NAME, "scan_properties TEXT");

    public static final String VERSION = "version";

    /**
     * Expands to "select * from structure_fields where structure_id=? AND version=? order by
     * position"; the two placeholders are bound in that order.
     */
    private static final String selectByStructureVersion = String.format("select * from %1$s where %2$s=? AND %3$s=? order by %4$s", TABLE_NAME, "structure_id",VERSION,"position");

    /**
     * Unlike the other structure queries, this one has no version filter, so active fields of
     * every version of the structure are returned together.
     */
    private static final String selectActiveByStructure = String.format("select * from %1$s where %2$s=? and %3$s=1 order by %4$s", TABLE_NAME, "structure_id", "active", "position");

    private static final String selectAutofillByStructure = String.format("select * from %1$s where %2$s=? and %3$s=? and %4$s=1 and %5$s=1 order by %6$s",
            TABLE_NAME, "structure_id",VERSION, "active", "auto_fill", "position");

    private static final String selectByStructureAndName = String.format("select * from %1$s where structure_id = ? AND name = ?", TABLE_NAME);

    private static final String selectByStructureVersionAndName = String.format("select * from %1$s where structure_id = ? AND version = ? AND name = ?",TABLE_NAME);

    /**
     * The DATE type text is put into the SQL when the class loads, not bound as a parameter, so
     * only the structure id and version are bound.
     */
    private static final String selectDateFields = String.format("select * from %1$s where structure_id = ? AND version = ? AND type = '%2$s'", TABLE_NAME, FieldType.DATE.value());

    /**
     * Selects list ids of active fields whose type is not the list-item type; rows with a null
     * list_id are left out.
     */
    private static final String selectListIds = String.format("select distinct list_id from %1$s where list_id not null and active=1 and type != '%2$s'", TABLE_NAME, FieldType.LIST_ITEM.value());

    private static final String selectSearchable = String.format("select * from %1$s where %2$s=? and %3$s=? and %4$s=1 order by %5$s", TABLE_NAME, "structure_id",VERSION, "searchable", "position");

    /**
     * %4$s appears twice, giving "... dependent_list=1 and dependent_field_id=? and _id <>
     * dependent_field_id", so a field whose dependent_field_id points to itself is never returned.
     */
    private static final String selectDependentField=String.format("select * from %1$s where %2$s=? and %3$s=1 and %4$s=? and _id <> %4$s",TABLE_NAME,"structure_id","dependent_list",DEPENDENT_FIELD_ID);

    /**
     * Created when the class loads; with the private constructor, getInstance is the only way to
     * get a StructureFieldDAO.
     */
    private static final StructureFieldDAO instance = new StructureFieldDAO();


    private StructureFieldDAO() {

    }


    public static StructureFieldDAO getInstance() {
        return instance;
    }

    @Override
    public StructureField fromCursor(Cursor cursor) {
        // Columns are found by name, so any "select *" cursor on this table works, and the cursor
        // must already be on a row; it is not moved.
        final StructureField sf = new StructureField();
        sf.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        sf.setServerId(CursorUtils.extractLongOrNull(cursor, "server_id"));
        sf.setStructureId(CursorUtils.extractLongOrNull(cursor, "structure_id"));
        sf.setStructureVersion(CursorUtils.extractIntOrZero(cursor, VERSION));
        sf.setName(CursorUtils.extractStringOrNull(cursor, "name"));
        sf.setType(CursorUtils.extractStringOrNull(cursor, "type"));
        sf.setActive(CursorUtils.extractBoolean(cursor, "active"));
        sf.setPrimaryField(CursorUtils.extractBoolean(cursor, "key_field"));
        sf.setFormatMask(CursorUtils.extractStringOrNull(cursor, "format_mask"));
        sf.setListId(CursorUtils.extractLongOrNull(cursor, "list_id"));
        // Unlike the CursorUtils helpers, position and page_number are read straight through
        // getColumnIndex and getInt, so these two columns must be in the cursor's result set.
        sf.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        sf.setDescription(CursorUtils.extractStringOrNull(cursor, "description"));
        sf.setPrefillValue(CursorUtils.extractStringOrNull(cursor, "prefill_value"));
        sf.setRequired(CursorUtils.extractBoolean(cursor, "required"));
        sf.setAutoFill(CursorUtils.extractBoolean(cursor, "auto_fill"));
        sf.setLogoUrl(CursorUtils.extractStringOrNull(cursor, "logo_url"));
        sf.setPageNumber(cursor.getInt(cursor.getColumnIndex("page_number")));
        sf.setFormulaValue(CursorUtils.extractStringOrNull(cursor, "formula_value"));
        sf.setLabelText(CursorUtils.extractStringOrNull(cursor, "label_text"));
        sf.setTooltip(CursorUtils.extractStringOrNull(cursor, "tooltip"));
        sf.setScannable(CursorUtils.extractBoolean(cursor, "scannable"));
        sf.setMapView(CursorUtils.extractBoolean(cursor, "mapView"));
        sf.setRatio(CursorUtils.extractStringOrNull(cursor,"ratio"));
        sf.setResolution(CursorUtils.extractStringOrNull(cursor,"resolution"));
        sf.setListLevel(CursorUtils.extractIntegerOrNull(cursor,"list_level"));
        sf.setSearchable(CursorUtils.extractBoolean(cursor,"searchable"));
        sf.setRichtext(CursorUtils.extractBoolean(cursor,"richtext"));
        sf.setSearchKey(CursorUtils.extractStringOrNull(cursor,"search_key"));
        sf.setMobileDisplay(CursorUtils.extractStringOrNull(cursor,"mobile_display"));
        sf.setRelationField(CursorUtils.extractStringOrNull(cursor,"relationfield"));
        sf.setDisplayMode(CursorUtils.extractIntOrZero(cursor,"display_mode"));
        sf.setReadOnly(CursorUtils.extractBoolean(cursor,READ_ONLY));
        sf.setBanner(CursorUtils.extractBoolean(cursor,"banner"));
        sf.setRelationId(CursorUtils.extractLongOrNull(cursor,RELATION_ID));
        sf.setIsDependent(CursorUtils.extractBoolean(cursor,"dependent_list"));
        sf.setMultiple(CursorUtils.extractBoolean(cursor,"multi"));
        sf.setDependentFieldId(CursorUtils.extractLongOrNull(cursor,DEPENDENT_FIELD_ID));
        sf.setDependentListLevel(CursorUtils.extractIntOrZero(cursor,"dependent_list_start_level"));
        sf.setDependentListMaxLevel(CursorUtils.extractIntOrZero(cursor,"dependent_list_max_level"));
        sf.setMax(CursorUtils.extractIntOrZero(cursor,"max"));
        sf.setMaxLimitated(CursorUtils.extractDoubleOrNull(cursor,"max_limit"));
        sf.setMinLimitated(CursorUtils.extractDoubleOrNull(cursor,"min_limit"));
        sf.setScanProperties(CursorUtils.extractStringOrNull(cursor,"scan_properties"));
        // A null or empty string leaves the UUID list unset; "u1,u2" becomes ["u1", "u2"].
        // Arrays.asList gives a fixed-size list, so adding to it later throws
        // UnsupportedOperationException.
        final String cdtUuids = CursorUtils.extractStringOrNull(cursor,"CONDITIONS_UUID");
        if(cdtUuids!=null&&!cdtUuids.isEmpty()){
            sf.setListCdtUuids(Arrays.<String>asList(cdtUuids.split(",")));
        }
        return sf;
    }

    @Override
    public ContentValues values(StructureField model) {
        final ContentValues values = new ContentValues();
        // A null id is stored as NULL, which SQLite replaces with a new key for an INTEGER PRIMARY
        // KEY column on insert.
        values.put("_id", model.getId());
        values.put("server_id", model.getServerId());
        values.put("structure_id", model.getStructureId());
        values.put(VERSION, model.getStructureVersion());
        values.put("name", model.getName());
        // getType() is dereferenced, so the model must have a type or this line throws
        // NullPointerException.
        values.put("type", model.getType().value());
        values.put("active", model.isActive() ? 1 : 0);
        values.put("key_field", model.isPrimaryField() ? 1 : 0);
        values.put("format_mask", model.getFormatMask());
        values.put("list_id", model.getListId());
        values.put("position", model.getPosition());
        values.put("description", model.getDescription());
        values.put("prefill_value", model.getPrefillValue());
        values.put("required", model.isRequired() ? 1 : 0);
        values.put("auto_fill", model.isAutoFill() ? 1 : 0);
        values.put("logo_url", model.getLogoUrl());
        values.put("page_number", model.getPageNumber());
        values.put("formula_value", model.getFormulaValue());
        values.put("label_text", model.getLabelText());
        values.put("tooltip", model.getTooltip());
        values.put("scannable", model.isScannable() ? 1 : 0);
        values.put("mapView", model.isMapView() ? 1 : 0);
        values.put("ratio", model.getRatio());
        values.put("resolution", model.getResolution());
        values.put("list_level",model.getListLevel());
        values.put("searchable",model.isSearchable()? 1:0);
        values.put("search_key", model.getSearchKey());
        values.put("display_mode",model.getDisplayMode());
        values.put(READ_ONLY,model.isReadOnly()? 1:0);
        values.put("banner",model.isBanner()? 1:0);
        values.put("richtext",model.isRichtext());
        values.put(RELATION_ID,model.getRelationId());
        values.put("dependent_list",model.isDependent());
        values.put(DEPENDENT_FIELD_ID,model.getDependentFieldId());
        values.put("dependent_list_start_level",model.getDependentListLevel());
        values.put("dependent_list_max_level",model.getDependentListMaxLevel());
        values.put("max",model.getMax());
        values.put("multi",model.isMultiple());
        values.put("mobile_display", model.getMobileDisplay());
        values.put("relationfield", model.getRelationField());
        values.put("max_limit", model.getMaxLimitated());
        values.put("min_limit", model.getMinLimitated());
        values.put("scan_properties", model.getScanProperties());
        //对应关系的uuids
        if(model.getListCdtUuids()==null){
            values.put("CONDITIONS_UUID", "");
        }else{
            values.put("CONDITIONS_UUID", StringUtils.join(model.getListCdtUuids().toArray(new String[0]), ","));
        }
        return values;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    /**
     * Returns the fields of one structure version in position order, or an empty list when none
     * match. The list is sized from getCount, and the finally closes the cursor even if fromCursor
     * throws.
     */
    public List<StructureField> findAllByStructureId(Long structureId,int version) {
        Cursor c = null;
        List<StructureField> result = null;
        try {
            c = getDb().rawQuery(selectByStructureVersion, new String[]{String.valueOf(structureId),String.valueOf(version)});
            result = new ArrayList<StructureField>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    result.add(fromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Any version of the structure can match, since only structure_id and active are filtered; the
     * order is position.
     */
    public List<StructureField> findActiveByStructureId(Long structureId) {
        Cursor c = null;
        List<StructureField> result = null;
        try {
            c = getDb().rawQuery(selectActiveByStructure, new String[]{String.valueOf(structureId)});
            result = new ArrayList<StructureField>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    result.add(fromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }


    /**
     * Only rows where both active and auto_fill equal 1 are returned, for the given structure
     * version.
     */
    public List<StructureField> findAutofillByStructureId(Long structureId,int version) {
        Cursor c = null;
        List<StructureField> result = null;
        try {
            c = getDb().rawQuery(selectAutofillByStructure, new String[]{String.valueOf(structureId),String.valueOf(version)});
            result = new ArrayList<StructureField>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    result.add(fromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Deletes the rows of every version of the structure and returns deleteByField's result;
     * id.toString() throws NullPointerException for a null id.
     */
    public int removeAllByStructureId(Long id) {
        return deleteByField("structure_id", id.toString());
    }

    @Override
    public int delete(Long id) {
        // The field is loaded before super.delete so its list_id is still known after the row is
        // gone. The list is dropped only when findFirstByField finds no other row with that
        // list_id, so a list shared by two fields survives the first deletion. The id must name an
        // existing row, because the loaded field is used without a null check.
        final PictbaseDB pictbaseDB = PictbaseDB.getInstance();
        final int res;
        pictbaseDB.beginTransaction();
        try {
            final StructureField field = findByPrimaryKey(id);
            res = super.delete(id);
            if (field.getListId() != null) {
                if (findFirstByField("list_id", field.getListId().toString()) == null) {
                    try {
                        ListItemDAO.getInstance().deleteWithRoot(field.getListId());
                    } catch (DAOException e) {
                        DCExceptionManager.exception(e);
                    }

                }
            }

            // Success is marked only once the whole body has finished, while the finally ends the
            // transaction in every case, including when an exception escapes.
            pictbaseDB.transactionSuccessfull();
        } finally {
            pictbaseDB.endTransaction();
        }
        return res;
    }

    /**
     * Same loop as the other finders, filtered on searchable=1 for one structure version; the list
     * is not presized.
     */
    public List<StructureField> findSearchableByStructureId(Long structureId,int version) {
        Cursor c = null;
        List<StructureField> result;
        try {
            c = getDb().rawQuery(selectSearchable, new String[]{String.valueOf(structureId),String.valueOf(version)});
            result = new ArrayList<StructureField>();
            if (c.moveToFirst()) {
                do {
                    result.add(fromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * retourne le champ de liste dependante qui depend du champ fieldId.
     */
    public StructureField findDependentField(Long structureId,Long fieldId){
        StructureField dependentField = null;
        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(selectDependentField, new String[]{String.valueOf(structureId),String.valueOf(fieldId)});
            if (cursor.moveToFirst()) {
                dependentField = fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dependentField;
    }

    /**
     * Searches every version of the structure, so one name can yield several fields, one per
     * version at most because of the unique constraint.
     */
    public List<StructureField> findByStructureIdAndName(Long structureId,String name){
        List<StructureField> list = null;
        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(selectByStructureAndName, new String[]{String.valueOf(structureId),name});
            list = new ArrayList<StructureField>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * The unique (structure_id, version, name) constraint allows at most one matching row; returns
     * null when there is none.
     */
    public StructureField findByStructureIdVersionAndName(Long structureId,int version,String name){
        StructureField sf = null;
        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(selectByStructureVersionAndName, new String[]{String.valueOf(structureId),String.valueOf(version),name});
            if (cursor.moveToFirst()) {
                sf = fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return sf;
    }

    /**
     * Reads column 0 with getLong. The contains check keeps each id only once, so the result holds
     * distinct ids in cursor order. An empty table gives an empty list.
     */
    public List<Long> findAllListIds() {
        Cursor c = getDb().rawQuery(selectListIds, null);
        final List<Long> ids = new ArrayList<Long>(c.getCount());
        if(c.moveToFirst()){
            do {
                final Long id = c.getLong(0);
                if(!ids.contains(id)){
                    ids.add(id);
                }
            } while(c.moveToNext());
        }
        c.close();
        return ids;
    }

    /**
     * Fields of the DATE type for one structure version, in no set order, since the query has no
     * order by.
     */
    public List<StructureField> findDateFields(Long structureId, int version) {
        Cursor c = getDb().rawQuery(selectDateFields, new String[]{String.valueOf(structureId),String.valueOf(version)});
        final List<StructureField> dateFields = new ArrayList<StructureField>(c.getCount());
        if(c.moveToFirst()){
            do {
                dateFields.add(fromCursor(c));
            } while(c.moveToNext());
        }
        c.close();
        return dateFields;
    }

    /**
     * Returns true only when exactly one relation field matches. Zero matches give false, and more
     * than one also gives false after logging a warning.
     */
    public boolean isRelation(Long structureId, int version, String name) {
        final String sql = "select _id from " + TABLE_NAME + " where structure_id = ? and "+VERSION+" = ? and name = ? and type = 'relation'";
        final String[] params = new String[]{String.valueOf(structureId), String.valueOf(version), name};
        final Cursor cursor = getDb().rawQuery(sql, params);
        final int count = cursor.getCount();
        cursor.close();
        if (count > 1) {
            Timber.w("Field should be unique!", structureId, version, name);
        }
        return count == 1;
    }


    /**
     * Looks up the separator named by the SEPARATOR type value followed by the index; for index 2
     * that is the type value plus "2". Returns that separator's active flag, taking the first row
     * if several match, and false when none match.
     */
    public boolean skipValidation(Structure structure, int index) {
        final String sql = "select active from " + TABLE_NAME + " where structure_id = ? and "+VERSION+" = ? and name = ? and type = 'separator'";
        final String[] params = new String[]{String.valueOf(structure.getId()), String.valueOf(structure.getVersion()), FieldType.SEPARATOR.value() + String.valueOf(index)};
        final boolean res;
        final Cursor cursor = getDb().rawQuery(sql, params);
        if (cursor.getCount() > 1) {
            Timber.w("Field should be unique!", structure, index);
        }
        if (cursor.moveToFirst()) {
            res = CursorUtils.extractBoolean(cursor, "active");
        } else {
            res = false;
        }
        cursor.close();
        return res;
    }

}
