/*
 * Stores form structure fields in one SQLite table, where the structure id, structure version and
 * field name together are declared unique. values() turns a StructureField into column values, and
 * fromCursor() rebuilds one from a row, including JSON permissions, the group filter converted
 * through RoomTypeConverters and a comma-separated conditions list. createOrUpdate and update find
 * rows by that id, version and name triple rather than by _id. The lookups cover one version, the
 * newest or second-newest row of a name, and date, searchable, autofill and relation fields.
 * delete also clears list items that no remaining field points at, inside one transaction.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAAStructureFieldAccessRights;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.database.RoomTypeConverters;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureFieldOldRights;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class StructureFieldDAO extends BaseDAO<StructureField> {

    public static final String TABLE_NAME = "structure_fields";
    public static final String VERSION = "version";
    /**
     * The unique(structure_id, version, name) clause allows at most one row per field name in each
     * structure version, and the update and lookup methods below match rows on these three
     * columns. Several flag columns declare DEFAULT values, which a new row gets for any column
     * values() leaves out.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "server_id INTEGER, " +
            "structure_id INTEGER, " +
            VERSION + " INTEGER, " +
            "name TEXT, " +
            "type TEXT, " +
            "active INTEGER, " +
            "format_mask TEXT, " +
            "list_id INTEGER," +
            "position INTEGER, " +
            "description TEXT, " +
            "prefill_value TEXT, " +
            "required INTEGER, " +
            "auto_fill INTEGER, " +
            "logo_url TEXT, " +
            "page_number INTEGER, " +
            "formula_value TEXT, " +
            "formula_field_type TEXT, " +
            "auto_refresh INTEGER(1) DEFAULT 1, " +
            "one_time_calculation INTEGER(1) DEFAULT 0, " +
            "mobile_display TEXT, " +
            "relationfield TEXT, " +
            "scan_properties TEXT, " +
            "label_text TEXT, " +
            "tooltip TEXT, " +
            "max_limit REAL, " +
            "min_limit REAL, " +
            "scannable TEXT, " +
            "mapView INTEGER," +
            "ratio TEXT," +
            "resolution TEXT," +
            "list_level INTEGER, " +
            "searchable INTEGER, " +
            "max INTEGER, " +
            "search_key TEXT, " +
            "display TEXT, " +
            "group_filter TEXT, " +
            "send_child_on_create INTEGER DEFAULT 0, " +
            "richtext INTEGER DEFAULT 0, " +
            "readOnly INTEGER(1) DEFAULT 0, " +
            "banner INTEGER(1) DEFAULT 0," +
            "multi INTEGER(1) DEFAULT 0," +
            "structure_detail_id INTEGER DEFAULT 0, " +
            "relation_id INTEGER DEFAULT 0," +
            "dependent_list INTEGER DEFAULT 0, " +
            "dependent_list_start_level INTEGER DEFAULT 0," +
            "dependent_field_id INTEGER DEFAULT 0, " +
            "dependent_list_max_level INTEGER DEFAULT 0, " +
            "dependency TEXT, " +
            "CONDITIONS_UUID TEXT, " +
            "permissions TEXT, " +
            "use_current_date INTEGER(1) DEFAULT 0, " +
            "skip_validation INTEGER(1) DEFAULT 0, " +
            "unique(structure_id, " + VERSION + ", name))";
    /**
     * Most queries below filter on structure_id, and this index on that column serves them.
     */
    public static final String CREATE_INDEX_ON_STRUCTURE_ID = BaseDAO.createIndexSql(TABLE_NAME, "structure_id");

    /**
     * Each of these builds, through BaseDAO.createAlter, a statement for one column that
     * CREATE_SQL also declares. All but richtext repeat the type and default given there; richtext
     * is declared here without DEFAULT 0.
     */
    public static final String ALTER_ADD_COLUMN_MOBILE_DISPLAY = BaseDAO.createAlter(TABLE_NAME, "mobile_display TEXT");
    public static final String ALTER_ADD_COLUMN_RELATIONFIELD = BaseDAO.createAlter(TABLE_NAME, "relationfield TEXT");
    public static final String ALTER_ADD_COLUMN_MAX_LIMIT = BaseDAO.createAlter(TABLE_NAME, "max_limit REAL");
    public static final String ALTER_ADD_COLUMN_MIN_LIMIT = BaseDAO.createAlter(TABLE_NAME, "min_limit REAL");
    public static final String ALTER_ADD_COLUMN_RICH_TEXT = BaseDAO.createAlter(TABLE_NAME, "richtext INTEGER");
    public static final String ALTER_ADD_COLUMN_SCAN_PROPERTIES = BaseDAO.createAlter(TABLE_NAME, "scan_properties TEXT");
    public static final String ALTER_ADD_COLUMN_AUTO_REFRESH = BaseDAO.createAlter(TABLE_NAME, "auto_refresh INTEGER(1) DEFAULT 1");
    public static final String ALTER_TABLE_ADD_SEND_CHILD_ON_CREATE = BaseDAO.createAlter(TABLE_NAME, "send_child_on_create INTEGER DEFAULT 0");
    public static final String ALTER_TABLE_ADD_DISPLAY = BaseDAO.createAlter(TABLE_NAME, "display TEXT");
    public static final String ALTER_TABLE_ADD_GROUP_FILTER = BaseDAO.createAlter(TABLE_NAME, "group_filter TEXT");
    public static final String ALTER_TABLE_ADD_PERMISSIONS = BaseDAO.createAlter(TABLE_NAME, "permissions TEXT");
    public static final String ALTER_TABLE_ADD_SKIP_VALIDATION = BaseDAO.createAlter(TABLE_NAME, "skip_validation INTEGER(1) DEFAULT 0");
    public static final String ALTER_TABLE_ADD_DEPENDENCY = BaseDAO.createAlter(TABLE_NAME, "dependency TEXT");
    public static final String ALTER_TABLE_ADD_USE_CURRENT_DATE = BaseDAO.createAlter(TABLE_NAME, "use_current_date INTEGER(1) DEFAULT 0");
    public static final String ALTER_TABLE_ADD_FORMULA_FIELD_TYPE = BaseDAO.createAlter(TABLE_NAME, "formula_field_type TEXT");
    public static final String ALTER_TABLE_ADD_ONE_TIME_CALCULATION = BaseDAO.createAlter(TABLE_NAME, "one_time_calculation INTEGER(1) DEFAULT 0");

    /**
     * Public so other code can name this column; fromCursor reads it through this constant.
     */
    public static final String DEPENDENT_FIELD_ID = "dependent_field_id";

    /**
     * Only structure_id and version are bound at run time; the table name and the DATE type value
     * are fixed into the SQL text once, when the class loads.
     */
    private static final String dateFieldsQuery = String.format("select * from %1$s where structure_id = ? AND version = ? AND type = '%2$s'",
      TABLE_NAME, FieldType.DATE.value());

    /**
     * Inactive fields and fields of the LIST_ITEM type are left out, and the NULL check keeps
     * c.getLong(0) in findAllListIds from reading NULL rows.
     */
    private static final String listIdsQuery = String.format("select distinct list_id from %1$s where list_id not null and active=1 and type != '%2$s'",
      TABLE_NAME, FieldType.LIST_ITEM.value());

    /**
     * After formatting this reads: select * from structure_fields where structure_id=? and
     * version=? and searchable=1 order by position.
     */
    private static final String searchableFieldsQuery = String.format("select * from %1$s where %2$s=? and %3$s=? and %4$s=1 order by %5$s",
      TABLE_NAME, "structure_id", VERSION, "searchable", "position");

    /**
     * Created eagerly when the class loads; the private constructor below makes getInstance the
     * only way to get a DAO.
     */
    private static final StructureFieldDAO instance = new StructureFieldDAO();

    private StructureFieldDAO() {
    }

    /**
     * Find all fields that are active
     *
     * @param fields List of fields to filter
     * @return A new list containing only the active fields.
     */
    private List<StructureField> filterActiveByDefault(final List<StructureField> fields) {
        // The order of the input is kept, and an empty input gives an empty list.
        // findByStructureId and findAutofillByStructureIdAndVersion pass their results through
        // here, but the other list queries do not.
        final List<StructureField> filteredFields = new ArrayList<>();

        for (final StructureField field : fields) {
            if (field.isActiveByDefault()) {
                filteredFields.add(field);
            }
        }

        return filteredFields;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static StructureFieldDAO getInstance() {
        return instance;
    }

    @Override
    public StructureField createOrUpdate(final StructureField sf) {
        // Looks up the row by the unique triple only to choose between update and insert; the
        // found object is discarded, and the return value is always the argument itself.
        final StructureField field = findByStructureIdVersionAndName(sf.getStructureId(), sf.getStructureVersion(), sf.getName());
        if (field != null) {
            update(sf);
        } else {
            create(sf);
        }

        return sf;
    }

    @Override
    public ContentValues values(final StructureField sf) {
        // Some flags are put as 1/0 and others as Boolean; both are stored as integer 0 or 1.
        // readOnly, required and CONDITIONS_UUID are read in fromCursor but never written
        // here. An update keeps their stored values, and a new row gets the column default, or
        // NULL where none is declared. active, which the list query reads, follows the visibility rule.
        final ContentValues values = new ContentValues();
        // With no _id given, the insert leaves the column out so AUTOINCREMENT assigns one. On
        // update, a non-null id is written into the row that the triple matched.
        if (sf.getId() != null) {
            values.put("_id", sf.getId());
        }
        values.put("server_id", sf.getServerId());
        values.put("structure_id", sf.getStructureId());
        values.put(VERSION, sf.getStructureVersion());
        values.put("name", sf.getName());
        values.put("type", sf.getType().value());
        values.put("format_mask", sf.getFormatMask());
        values.put("list_id", sf.getListId());
        values.put("active", sf.isActiveByDefault() ? 1 : 0);
        values.put("position", sf.getPosition());
        values.put("description", sf.getDescription());
        values.put("prefill_value", sf.getPrefillValue());
        values.put("auto_fill", sf.isAutoFill() ? 1 : 0);
        values.put("logo_url", sf.getLogoUrl());
        values.put("page_number", sf.getPageNumber());
        values.put("formula_value", sf.getFormulaValue());
        values.put("formula_field_type", sf.getFormulaFieldType());
        values.put("label_text", sf.getLabelText());
        values.put("tooltip", sf.getTooltip());
        values.put("scannable", sf.isScannable() ? 1 : 0);
        values.put("mapView", sf.isMapView() ? 1 : 0);
        values.put("ratio", sf.getRatio());
        values.put("resolution", sf.getResolution());
        values.put("list_level", sf.getListLevel());
        values.put("searchable", sf.isSearchable() ? 1 : 0);
        values.put("search_key", sf.getSearchKey());
        values.put("display", sf.getDisplay());
        // The integer list is stored as a string, and fromCursor turns it back with
        // RoomTypeConverters.fromStringToIntList.
        values.put("group_filter", RoomTypeConverters.fromIntListToString(sf.getGroupFilter()));
        values.put("banner", sf.isBanner() ? 1 : 0);
        values.put("richtext", sf.isRichtext());
        values.put("relation_id", sf.getRelationId());
        values.put("dependent_list", sf.isDependent());
        values.put("dependent_field_id", sf.getDependentFieldId());
        values.put("dependent_list_start_level", sf.getDependentListLevel());
        values.put("dependent_list_max_level", sf.getDependentListMaxLevel());
        values.put("dependency", sf.getDependency());
        values.put("max", sf.getMax());
        values.put("multi", sf.isMultiple());
        values.put("mobile_display", sf.getMobileDisplay());
        values.put("relationfield", sf.getRelationField());
        values.put("max_limit", sf.getMaxLimitated());
        values.put("min_limit", sf.getMinLimitated());
        values.put("scan_properties", sf.getScanProperties());
        values.put("auto_refresh", sf.isAutoRefresh());
        values.put("one_time_calculation", sf.isOneTimeCalculation());
        values.put("send_child_on_create", sf.isSendChildOnCreate());
        values.put("skip_validation", sf.isSkipValidation());
        values.put("use_current_date", sf.isUseCurrentDate());

        // The access rights are stored as Moshi JSON text; fromCursor parses the same column back
        // with the same adapter class.
        values.put("permissions", DAAConstants.INSTANCE.getMoshi().adapter(DAAStructureFieldAccessRights.class).toJson(sf.getAccessRights()));

        return values;
    }

    /**
     * Find a field (current version) matching the given structureId
     *
     * @param structureId structureId to match
     * @param fieldName   fieldName to match
     * @return Return a field
     */
    public StructureField findCurrentVersion(final Long structureId, final String fieldName) {
        final String[] params = new String[]{String.valueOf(structureId), fieldName};
        // No version or active filter is used, so this returns the row with the highest version
        // for the name even when it is inactive. For rows with versions 1, 2 and 3 it returns
        // version 3, and it returns null when there is none.
        final Cursor c = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? AND name = ? ORDER BY version DESC LIMIT 1", params);
        final StructureField sf = c.moveToFirst() ? fromCursor(c) : null;
        c.close();
        return sf;
    }

    /**
     * Find a field (previous version) matching the given structureId
     *
     * @param structureId structureId to match
     * @param fieldName   fieldName to match
     * @return Return a field
     */
    public StructureField findPreviousVersion(final Long structureId, final String fieldName) {
        final String[] params = new String[]{String.valueOf(structureId), fieldName};
        // Skips the highest-version row for this name and returns the next one, or null when
        // there is none.
        final Cursor c = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? AND name = ? ORDER BY version DESC LIMIT 1 OFFSET 1", params);
        final StructureField sf = c.moveToFirst() ? fromCursor(c) : null;
        c.close();
        return sf;
    }

    public List<StructureField> findByStructureId(final Long structureId) {
        // There is no version filter, so fields from every stored version of the structure come
        // back, ordered by position and then reduced to the active ones.
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? ORDER BY position";
        return filterActiveByDefault(queryList(sql, String.valueOf(structureId)));
    }

    /**
     * Find fields matching the given structureId and version
     *
     * @param structureId  structureId to match
     * @param structureVersion structureVersion to match
     * @return Returns a list of fields
     */
    public List<StructureField> findAllByStructureIdAndVersion(final Long structureId, final int structureVersion) {
        // Unlike findByStructureId, inactive fields are kept here.
        return queryList("SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? AND version = ? ORDER BY position", String.valueOf(structureId), String.valueOf(structureVersion));
    }

    public List<StructureField> findAutofillByStructureIdAndVersion(final Long structureId, final int structureVersion) {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? AND version = ? AND auto_fill = 1 ORDER BY position";
        return filterActiveByDefault(queryList(sql, String.valueOf(structureId), String.valueOf(structureVersion)));
    }

    /**
     * Find a field matching the given structureId, version and name
     *
     * @param structureId structureId to match
     * @param version     version to match
     * @param name        name to match
     * @return Return a field
     */
    public StructureField findByStructureIdVersionAndName(final Long structureId, final int version, final String name) {
        final String[] params = new String[]{String.valueOf(structureId), String.valueOf(version), name};
        // Because of the unique constraint on these three columns, at most one row can match; null
        // means the field is absent in that version.
        final Cursor c = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? AND version = ? AND name = ?", params);
        final StructureField sf = c.moveToFirst() ? fromCursor(c) : null;
        c.close();
        return sf;
    }

    public List<StructureField> findByStructureIdAndName(final Long structureId, final String name) {
        final String[] params = new String[]{String.valueOf(structureId), name};
        // This returns one row per version holding the name, in no declared order since the query
        // has no ORDER BY.
        final Cursor c = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE structure_id = ? AND name = ?", params);
        // The list is sized from the cursor's row count so adding rows does not grow it.
        final List<StructureField> sfs = new ArrayList<StructureField>(c.getCount());
        if (c.moveToFirst()) {
            do {
                sfs.add(fromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return sfs;
    }

    /**
     * Get all fields that are date fields for the given structure id and version.
     */
    public List<StructureField> findDateFields(final Long structureId, final int version) {
        // Neither inactive fields nor field order are filtered or sorted here; rows come back in
        // the order SQLite returns them.
        final Cursor cursor = getDb().rawQuery(dateFieldsQuery, new String[]{String.valueOf(structureId), String.valueOf(version)});
        final List<StructureField> fields = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                fields.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return fields;
    }

    /**
     * Find the searchable fields of the given structure version, ordered by position
     *
     * @param structureId structureId to match
     * @param version     version to match
     * @return Returns a list of fields
     */
    public List<StructureField> findSearchableByStructureId(final Long structureId, final int version) {
        final List<StructureField> fields;
        Cursor cursor = null;
        // The finally block closes the cursor even when the query or fromCursor throws. The list
        // is assigned inside try, so it is only returned when the whole read succeeded.
        try {
            cursor = getDb().rawQuery(searchableFieldsQuery, new String[]{String.valueOf(structureId), String.valueOf(version)});
            fields = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    fields.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fields;
    }

    @Override
    public StructureField fromCursor(final Cursor c) {
        final StructureField sf = new StructureField();
        sf.setId(CursorUtils.extractLongOrNull(c, "_id"));
        sf.setServerId(CursorUtils.extractLongOrNull(c, "server_id"));
        sf.setStructureId(CursorUtils.extractLongOrNull(c, "structure_id"));
        sf.setStructureVersion(CursorUtils.extractIntOrZero(c, VERSION));
        sf.setName(CursorUtils.extractStringOrNull(c, "name"));
        sf.setType(CursorUtils.extractStringOrNull(c, "type"));
        sf.setFormatMask(CursorUtils.extractStringOrNull(c, "format_mask"));
        sf.setListId(CursorUtils.extractLongOrNull(c, "list_id"));
        // position and page_number are read with getInt directly rather than through CursorUtils.
        sf.setPosition(c.getInt(c.getColumnIndex("position")));
        sf.setDescription(CursorUtils.extractStringOrNull(c, "description"));
        sf.setPrefillValue(CursorUtils.extractStringOrNull(c, "prefill_value"));
        sf.setAutoFill(CursorUtils.extractBoolean(c, "auto_fill"));
        sf.setLogoUrl(CursorUtils.extractStringOrNull(c, "logo_url"));
        sf.setPageNumber(c.getInt(c.getColumnIndex("page_number")));
        sf.setFormulaValue(CursorUtils.extractStringOrNull(c, "formula_value"));
        sf.setFormulaFieldType(CursorUtils.extractStringOrNull(c, "formula_field_type"));
        sf.setLabelText(CursorUtils.extractStringOrNull(c, "label_text"));
        sf.setTooltip(CursorUtils.extractStringOrNull(c, "tooltip"));
        sf.setScannable(CursorUtils.extractBoolean(c, "scannable"));
        sf.setMapView(CursorUtils.extractBoolean(c, "mapView"));
        sf.setRatio(CursorUtils.extractStringOrNull(c, "ratio"));
        sf.setResolution(CursorUtils.extractStringOrNull(c, "resolution"));
        sf.setListLevel(CursorUtils.extractIntegerOrNull(c, "list_level"));
        sf.setSearchable(CursorUtils.extractBoolean(c, "searchable"));
        sf.setRichtext(CursorUtils.extractBoolean(c, "richtext"));
        sf.setSearchKey(CursorUtils.extractStringOrNull(c, "search_key"));
        sf.setMobileDisplay(CursorUtils.extractStringOrNull(c, "mobile_display"));
        sf.setRelationField(CursorUtils.extractStringOrNull(c, "relationfield"));
        sf.setDisplay(CursorUtils.extractStringOrNull(c, "display"));
        // This reverses the string conversion done in values().
        sf.setGroupFilter(RoomTypeConverters.fromStringToIntList(CursorUtils.extractStringOrNull(c, "group_filter")));
        sf.setBanner(CursorUtils.extractBoolean(c, "banner"));
        sf.setRelationId(CursorUtils.extractLongOrNull(c, "relation_id"));
        sf.setIsDependent(CursorUtils.extractBoolean(c, "dependent_list"));
        sf.setMultiple(CursorUtils.extractBoolean(c, "multi"));
        sf.setDependentFieldId(CursorUtils.extractLongOrNull(c, DEPENDENT_FIELD_ID));
        sf.setDependentListLevel(CursorUtils.extractIntOrZero(c, "dependent_list_start_level"));
        sf.setDependentListMaxLevel(CursorUtils.extractIntOrZero(c, "dependent_list_max_level"));
        sf.setDependency(CursorUtils.extractStringOrNull(c, "dependency"));
        sf.setMax(CursorUtils.extractIntOrZero(c, "max"));
        sf.setMaxLimitated(CursorUtils.extractDoubleOrNull(c, "max_limit"));
        sf.setMinLimitated(CursorUtils.extractDoubleOrNull(c, "min_limit"));
        sf.setScanProperties(CursorUtils.extractStringOrNull(c, "scan_properties"));
        sf.setAutoRefresh(CursorUtils.extractBoolean(c, "auto_refresh"));
        sf.setOneTimeCalculation(CursorUtils.extractBoolean(c, "one_time_calculation"));
        sf.setSendChildOnCreate(CursorUtils.extractBoolean(c, "send_child_on_create"));
        sf.setSkipValidation(CursorUtils.extractBoolean(c, "skip_validation"));
        sf.setUseCurrentDate(CursorUtils.extractBoolean(c, "use_current_date"));

        // A NULL permissions column leaves the access rights unset. When the JSON cannot be
        // parsed, the IOException is logged at info level and the field is still returned, without
        // rights.
        try {
            final String access = CursorUtils.extractStringOrNull(c, "permissions");
            if (access != null) {
                sf.setAccessRights(DAAConstants.INSTANCE.getMoshi().adapter(DAAStructureFieldAccessRights.class).fromJson(access));
            }
        } catch (IOException e) {
            Timber.i(e);
        }

        final String uuidConditions = CursorUtils.extractStringOrNull(c, "CONDITIONS_UUID");
        // For "a,b" this gives [a, b], and String.split drops trailing empty parts, so "a,b,"
        // gives the same result. NULL or an empty string gives null instead of an empty list, and
        // Arrays.asList returns a fixed-size list.
        final List<String> uuidRights = uuidConditions == null || uuidConditions.isEmpty() ? null : Arrays.asList(uuidConditions.split(","));

        // These rights come from columns that values() never writes, but for active.
        sf.setOldRights(new StructureFieldOldRights(uuidRights,
                CursorUtils.extractBoolean(c, "active"),
                CursorUtils.extractBoolean(c, "readOnly"),
                CursorUtils.extractBoolean(c, "required")));

        return sf;
    }

    @Override
    public StructureField update(final StructureField sf) {
        // beforeUpdate runs before values(sf), so any change it makes to the field is included in
        // what gets written.
        sf.beforeUpdate();
        // The row is matched on the unique triple rather than on _id. The affected-row count is
        // ignored, so if nothing matches nothing is written, but sf is still returned.
        getDb().update(getTableName(), values(sf), "structure_id = ? AND version = ? AND name = ?", new String[]{String.valueOf(sf.getStructureId()), String.valueOf(sf.getStructureVersion()), sf.getName()});
        return sf;
    }

    @Override
    public int delete(final Long fieldId) {
        // The field delete and any list-item delete form one unit: transactionSuccessfull is
        // reached only after both steps pass, and endTransaction in finally runs on every path.
        PictbaseDB.getInstance().beginTransaction();

        int affectedRows;
        try {
            // The field is loaded before the delete because its list_id cannot be read once the
            // row is gone.
            final StructureField field = findByPrimaryKey(fieldId);
            affectedRows = super.delete(fieldId);

            // Delete the list items once no other field uses this list
            if (field.getListId() != null) {
                // This runs after the delete, so the removed field no longer counts as a user of
                // the list. The id is passed as text, and SQLite compares it to the INTEGER column
                // as a number.
                final StructureField othField = findFirstByField("list_id", field.getListId().toString());
                if (othField == null) {
                    final ListItemDAO listItemDAO = ListItemDAO.getInstance();
                    final long listId = field.getListId();
                    // This goes through ListItemDAO's own database handle, and every item whose
                    // root_id is this list id is removed.
                    listItemDAO.getDb().delete(listItemDAO.getTableName(), "root_id = ?", new String[]{String.valueOf(listId)});
                }
            }

            PictbaseDB.getInstance().transactionSuccessfull();
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }

        return affectedRows;
    }

    public int removeAllByStructureId(final Long structureId) {
        // This removes the fields of every version of the structure. Unlike delete(Long), it
        // leaves list items untouched, and it returns whatever deleteByField returns.
        return deleteByField("structure_id", structureId.toString());
    }

    public boolean skipValidation(final Structure structure, final int sectionNumber) {
        // The field name is the SEPARATOR type value with the section number appended; section 3,
        // for example, looks for that value followed by 3. Both id and version come from the
        // Structure object.
        final String[] params = new String[]{String.valueOf(structure.getId()), String.valueOf(structure.getVersion()), FieldType.SEPARATOR.value() + String.valueOf(sectionNumber)};
        final Cursor c = getDb().rawQuery("SELECT skip_validation FROM " + TABLE_NAME + " WHERE structure_id = ? AND version = ? AND name = ? AND type = 'separator'", params);

        if (c.getCount() > 1) {
            Timber.w("Field should be unique!");
        }

        // When there is no matching separator the result is false. When there are several, the
        // warning above is logged and only the first row decides.
        final boolean skip = c.moveToFirst() && CursorUtils.extractBoolean(c, "skip_validation");
        c.close();

        return skip;
    }

    public boolean isRelation(final Long structureId, final int structureVersion, final String name) {
        final String[] params = new String[]{String.valueOf(structureId), String.valueOf(structureVersion), name};
        // Only _id is selected because only the number of matching rows is used.
        final Cursor c = getDb().rawQuery("SELECT _id FROM " + TABLE_NAME + " WHERE structure_id = ? AND version = ? AND name = ? AND type = 'relation'", params);

        final int count = c.getCount();
        c.close();

        if (count > 1) {
            Timber.w("Field should be unique! structureId=%d - structureVersion=%d - key=%s", structureId, structureVersion, name);
        }

        // Only exactly one match counts as a relation; zero rows or duplicate rows both give
        // false.
        return count == 1;
    }

    @NonNull
    public List<Long> findAllListIds() {
        final Cursor c = getDb().rawQuery(listIdsQuery, null);
        // The list is never null and is empty when no field has a list. Ids keep the order the
        // query returns them in, and the contains check stops any id from being added twice.
        final List<Long> listIds = new ArrayList<>(c.getCount());

        if (c.moveToFirst()) {
            do {
                final Long listId = c.getLong(0);
                if (!listIds.contains(listId)) {
                    listIds.add(listId);
                }
            } while (c.moveToNext());
        }
        c.close();

        return listIds;
    }

}
