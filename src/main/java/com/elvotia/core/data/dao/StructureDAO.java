/*
 * Stores and reads versioned structure definitions in the structures table. The primary key pairs
 * _id with version, so several versions of one structure can sit side by side. Most finders keep
 * only the newest version of each id by joining a MAX(version) subquery, and several also require
 * a relation to a given structure field or a writable 'structure' permission row. Structure
 * objects map to rows through values and fromCursor, with triggers held as a JSON list. A
 * process-wide cache keyed by id is filled by findByPrimaryKey and createOrUpdate, has entries
 * removed by delete, and is dropped by deleteAll.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.air.api.models.DAATrigger;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.DatabaseHelper;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class StructureDAO extends BaseDAO<Structure> {
    public static final String VERSION = "version";
    public static final String NAME = "name";
    public static final String TABLE_NAME = "structures";
    /**
     * The composite key (_id, version) lets one id hold many rows, one per version. The searchable
     * column defaults to 0, so rows inserted without it are left out by findSearchableAsCursor.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER, version INTEGER, name TEXT, top_level INTEGER, iconUrl TEXT, iconName TEXT, settings TEXT, location TEXT, start_task_field INTEGER, end_task_field INTEGER, nfc_scans INTEGER, statut_fonctionnel INTEGER, searchable INTEGER DEFAULT 0, workflow_id TEXT, triggers TEXT, PRIMARY KEY(_id, version));";
    /**
     * These ALTER statements add columns to tables created before the columns existed. The
     * representation column comes only from ADD_REPRESENTATION and is absent from CREATE_SQL.
     */
    public static final String ADD_FUNCTIONAL_STATUS = createAlter(TABLE_NAME, "statut_fonctionnel INTEGER");
    public static final String ADD_REPRESENTATION = createAlter(TABLE_NAME, "representation TEXT");
    public static final String LOCATION = "location";
    public static final String ADD_LOCATION = createAlter(TABLE_NAME, LOCATION + " TEXT");
    public static final String ADD_SETTINGS = createAlter(TABLE_NAME, "settings TEXT");
    public static final String ADD_START_TASK = createAlter(TABLE_NAME, "start_task_field INTEGER");
    public static final String ADD_END_TASK = createAlter(TABLE_NAME, "end_task_field INTEGER");
    public static final String ADD_NFC_TASK = createAlter(TABLE_NAME, "nfc_scans INTEGER");
    public static final String ADD_WORKFLOW_ID = createAlter(TABLE_NAME, "workflow_id TEXT");
    public static final String ADD_TRIGGERS = createAlter(TABLE_NAME, "triggers TEXT");

    /**
     * Eagerly built singleton, because the constructor is private and getInstance returns this one
     * object.
     */
    private static final StructureDAO instance = new StructureDAO();
    /**
     * A single Moshi adapter for List<DAATrigger>, shared by values for writing and fromCursor for
     * reading the triggers column.
     */
    private static final JsonAdapter<List<DAATrigger>> triggersAdapter = DAAConstants.INSTANCE.getMoshi().adapter(Types.newParameterizedType(List.class, DAATrigger.class));

    private StructureDAO(){}

    public static StructureDAO getInstance() { return instance; }

    /**
     * Inside one transaction, removes the fields found for this id and version, evicts the cached
     * structure, and then deletes the structure row through the base class. An exception before
     * transactionSuccessfull skips that call, so endTransaction runs without the success mark.
     */
    public int delete(Long id, int version) {
        int deletedCount;
        PictbaseDB.getInstance().beginTransaction();
        try {

            // Each field is deleted by its own id, so the field rows go before the structure row
            // within the same transaction.
            for (StructureField field : StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(id, version)) {
                StructureFieldDAO.getInstance().delete(field.getId());
            }

            // The cache is keyed by id only, so evicting here drops the cached structure whatever
            // version was asked for.
            StructureCache.getInstance().remove(id);
            deletedCount = super.delete(id);

            PictbaseDB.getInstance().transactionSuccessfull();

        }finally {
            PictbaseDB.getInstance().endTransaction();
        }
        return deletedCount;
    }

    @Override
    public int deleteAll() {
        // reset discards the whole cache instance; the next getInstance call builds an empty one.
        StructureCache.reset();
        return super.deleteAll();
    }

    /**
     * The s2 subquery yields one (max version, id) pair per id, and the join keeps only the
     * matching row. For example, rows (7, v1) and (7, v3) return only (7, v3).
     */
    public List<Structure> findAllStructures() {
        String req = new StringBuilder()
                .append("SELECT * FROM structures s1, (SELECT MAX(version) AS version, _id AS id FROM structures GROUP BY _id) s2 ")
                .append("WHERE s1._id = s2.id ")
                .append("AND s1.version = s2.version ")
                .append("ORDER BY s1.name").toString();
        Cursor cursor = getDb().rawQuery(req, null);

        List<Structure> structures = allFromCursor(cursor);

        cursor.close();

        return structures;
    }

    public Structure findByIdAndVersion(Long id, int version) {
        Cursor cursor = getDb().rawQuery("SELECT * FROM structures WHERE _id = ? AND version = ?", new String[]{String.valueOf(id), String.valueOf(version)});

        Structure result = null;

        // A miss leaves result null, so callers get null rather than an exception.
        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }

        cursor.close();

        return result;
    }

    public List<Structure> findRelatedStructures(String nameFilter, long idField) {
        return allFromCursor(findRelatedStructuresCursor(nameFilter, idField));
    }

    /**
     * Returns newest-version structures that a structure_relations row links, through
     * structure_field_relations, to the given field, and that have a writable 'structure'
     * permission. DISTINCT collapses duplicates from several relations or permission rows. The
     * caller owns the returned cursor.
     */
    public Cursor findRelatedStructuresCursor(String nameFilter, long idField) {
        Cursor cursor;
        if(TextUtils.isEmpty(nameFilter)) {
            String req = new StringBuilder()
                    .append("SELECT DISTINCT s1.* ")
                    .append("FROM structures s1, ")
                    .append("(")
                    .append("SELECT sr.detail_structure_id AS id ")
                    .append("FROM structure_relations AS sr, structure_field_relations AS sfr ")
                    .append("WHERE sr._id = sfr.relation_id ")
                    .append("AND sfr.structure_field_id = ?")
                    .append(") AS s, ")
                    .append("(SELECT MAX(version) AS version, _id AS id FROM structures GROUP BY _id) AS s2, permissions as p ")
                    .append("WHERE s1._id = s.id AND s1._id=s2.id ")
                    .append("AND s1.version = s2.version ")
                    .append("AND s1._id = p.ressource_id AND p.ressource_type = 'structure' AND p.is_write = 1 ")
                    .append("ORDER BY s1.name")
                    .toString();

            cursor = getDb().rawQuery(req, new String[]{String.valueOf(idField)});

        } else {
            // Bound as a parameter, so the pattern is passed without SQL quoting
            String term = new StringBuilder().append("%").append(nameFilter.trim().replaceAll(" ", "%")).append("%").toString();
            String req = new StringBuilder()
                    .append("SELECT DISTINCT s1.* FROM ")
                    .append("structures s1, ")
                    .append("(")
                    .append("SELECT sr.detail_structure_id AS id ")
                    .append("FROM structure_relations AS sr, structure_field_relations AS sfr ")
                    .append("WHERE sr._id = sfr.relation_id ")
                    .append("AND sfr.structure_field_id = ?")
                    .append(") AS s, ")
                    .append("(SELECT MAX(version) AS version, _id AS id FROM structures group by _id) as s2, permissions as p ")
                    .append("WHERE s1._id = s.id ")
                    .append("AND s1._id=s2.id ")
                    .append("AND s1.version = s2.version ")
                    .append("AND s1._id = p.ressource_id AND p.ressource_type = 'structure' AND p.is_write = 1 ")
                    .append("AND s1.name like (?) ")
                    .append("ORDER BY s1.name").toString();

            // Bind order follows the placeholders: the field id first, then the name pattern.
            cursor = getDb().rawQuery(req, new String[]{String.valueOf(idField), term});
        }
        return cursor;
    }

    /**
     * The empty-string test is true, so the first branch runs: every newest-version detail
     * structure related to the field, with no permission or name filter, read into a list.
     */
    public List<Structure> findRelatedStructuresFull(long idField) {
        Cursor cursor;
        if(TextUtils.isEmpty("")) {
            String req = new StringBuilder()
                    .append("SELECT DISTINCT s1.* ")
                    .append("FROM structures s1, ")
                    .append("(")
                    .append("SELECT sr.detail_structure_id AS id ")
                    .append("FROM structure_relations AS sr, structure_field_relations AS sfr ")
                    .append("WHERE sr._id = sfr.relation_id ")
                    .append("AND sfr.structure_field_id = ?")
                    .append(") AS s,  ")
                    .append("(SELECT MAX(version) AS version, _id AS id FROM structures GROUP BY _id) AS s2 ")
                    .append("WHERE s1._id = s.id AND s1._id=s2.id ")
                    .append("AND s1.version = s2.version ")
                    .append("ORDER BY s1.name")
                    .toString();

            cursor = getDb().rawQuery(req, new String[]{String.valueOf(idField)});

        } else {
            String term = new StringBuilder().append("%").append("".replaceAll(" ", "%")).append("%").toString();
            StringBuilder termQuery = new StringBuilder();

            DatabaseUtils.appendEscapedSQLString(termQuery, term);
            String req = new StringBuilder().append("SELECT DISTINCT s1.* FROM ")
                    .append("structures s1, ")
                    .append("(")
                    .append("SELECT sr.detail_structure_id AS id ")
                    .append("FROM structure_relations AS sr, structure_field_relations AS sfr ")
                    .append("where sr._id = sfr.relation_id ")
                    .append("AND sfr.structure_field_id = ?")
                    .append(") AS s, ")
                    .append("(SELECT max(version) AS version, _id AS id FROM structures GROUP BY _id) AS s2 ")
                    .append("WHERE s1._id = s.id AND s1._id=s2.id ")
                    .append("AND s1.version = s2.version ")
                    .append("AND s1.name LIKE (?) ")
                    .append("ORDER BY s1.name").toString();

            cursor = getDb().rawQuery(req, new String[]{String.valueOf(idField), termQuery.toString()});
        }
        return allFromCursor(cursor);
    }

    /**
     * Unlike the other filters, the pattern here is escaped with appendEscapedSQLString and
     * inlined as a quoted literal rather than bound. For example, "o'brien" becomes '%o''brien%'.
     * There is no DISTINCT, so several matching permission rows give repeated rows.
     */
    public Cursor findSearchableAsCursor(String filter, boolean topLevel) {
        String filterAppend = "";
        if (!TextUtils.isEmpty(filter)) {
            StringBuilder termQuery = new StringBuilder();
            DatabaseUtils.appendEscapedSQLString(termQuery, new StringBuilder("%").append(filter.trim().replaceAll(" ", "%")).append("%").toString());
            filterAppend = " AND name LIKE (" + termQuery.toString() + ") ";
        }

        String query = new StringBuilder("SELECT s1.* FROM structures s1, (SELECT MAX(version) AS version, _id AS id FROM structures GROUP BY _id) s2, permissions p WHERE s1._id = s2.id AND s1.version = s2.version")
                .append(topLevel ? " AND s1.top_level = 1" : "")
                .append(" AND s1.searchable = 1 AND s1._id = p.ressource_id ")
                .append(" AND p.ressource_type = 'structure' ")
                .append(" AND p.is_write = 1 ")
                .append(filterAppend)
                .append(" ORDER BY name")
                .toString();
        // No bind arguments are needed because every value is already in the SQL text. The caller
        // must close the cursor.
        return getDb().rawQuery(query, null);
    }

    public Structure findStructure(Long id) {

        Structure result = null;

        // Sorting by version in descending order with LIMIT 1 picks the newest version of a single
        // id without the MAX subquery join.
        String query = "SELECT * FROM structures s1 WHERE s1._id = ? ORDER BY s1.version DESC LIMIT 1";

        Cursor cursor = getDb().rawQuery(query, new String[]{String.valueOf(id)});

        if(cursor.moveToFirst()) {
            result = fromCursor(cursor);
        }

        cursor.close();

        return result;
    }

    public List<Structure> findTopLevelStructures() {
        String req = new StringBuilder()
                .append("SELECT * FROM structures s1, (SELECT MAX(version) AS version, _id AS id FROM structures GROUP BY _id) s2 ")
                .append("WHERE s1._id = s2.id ").append("AND s1.version = s2.version ")
                .append("AND s1.top_level = 1 ")
                .append("ORDER BY s1.name").toString();
        Cursor cursor = getDb().rawQuery(req, null);

        List<Structure> structures = allFromCursor(cursor);

        cursor.close();

        return structures;
    }

    /**
     * Relation ids narrow the result when at least one is given; an empty array adds no clause
     * and is not bound. The array must be non-null, and a null isTopLevel fails when unboxed.
     */
    public Cursor findTopLevelStructuresCursor(String[] relations, String searchFilter, Boolean isTopLevel) {
        String subQuery = "";

        String[] argsRelations = null;
        // Each relation id gets its own placeholder from makePlaceholders, and the ids are bound
        // rather than concatenated.
        if(relations.length > 0) {
            subQuery =
                    new StringBuilder("AND s1._id IN (SELECT structure_relations.detail_structure_id FROM structure_relations WHERE structure_relations._id IN (")
                            .append(DatabaseHelper.makePlaceholders(relations.length))
                            .append(")) ")
                            .toString();
            argsRelations = relations;
        }

        String queryFilter = "";

        String[] argsFilter= null;

        if (!TextUtils.isEmpty(searchFilter)) {
            argsFilter = new String[]{new StringBuilder("%").append(searchFilter.trim().replaceAll(" ", "%")).append("%").toString()};
            queryFilter = "AND s1.name LIKE (?) ";
        }

        String topLevelFilter = "";

        // Unboxing happens here, so isTopLevel must be non-null.
        if (isTopLevel) {
            topLevelFilter = "AND s1.top_level = 1 ";
        }

        String query = new StringBuilder("SELECT s1.* FROM structures s1, (SELECT MAX(version) AS version, _id AS id FROM structures GROUP BY _id) s2, permissions p WHERE s1._id = s2.id ")
                .append(subQuery)
                .append("AND s1.version = s2.version ")
                .append(topLevelFilter)
                .append("AND s1._id = p.ressource_id ")
                .append("AND p.ressource_type = 'structure' ")
                .append("AND p.is_write = 1 ")
                .append(queryFilter)
                .append("ORDER BY s1.name COLLATE NOCASE ASC")
                .toString();

        // The relation placeholders come before the name placeholder in the SQL, so the arguments
        // are merged in that order. For example, relations {"4","9"} and filter "red car" give
        // {"4","9","%red%car%"}. With neither given, args stays null and rawQuery gets no
        // bindings.
        String[] args = argsRelations;
        if(argsFilter != null){
            if(args == null){
                args = argsFilter;
            }else{
                args = new String[relations.length+1];
                System.arraycopy(relations, 0, args, 0, relations.length);
                args[relations.length] = argsFilter[0];
            }
        }

        return getDb().rawQuery(query, args);
    }

    public List<Structure> getAllVersions(Long id) {
        Cursor cursor = getDb().rawQuery("SELECT * FROM structures WHERE _id = ?", new String[]{String.valueOf(id)});

        List<Structure> structures = allFromCursor(cursor);

        cursor.close();

        return structures;
    }

    /**
     * Reads the aggregate MAX(version) for the id. The value stays -1 only when the cursor has no
     * row.
     */
    public int getMaxVersion(Long id) {
        Cursor cursor = getDb().rawQuery("SELECT MAX(version) AS version FROM structures WHERE _id = ?", new String[]{String.valueOf(id)});

        int version = -1;

        if(cursor.moveToFirst()) {
            version = cursor.getInt(cursor.getColumnIndex(VERSION));
        }

        cursor.close();

        return version;
    }

    /**
     * Builds the column map used by both create and update. Booleans are stored as 1 or 0.
     */
    @Override
    public ContentValues values(Structure item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put(VERSION, item.getVersion());
        values.put(NAME, item.getName());
        values.put("top_level", item.isTopLevel() ? 1 : 0);
        values.put("iconUrl", item.getIconUrl());
        values.put("iconName", item.getIconName());
        values.put("searchable", item.isSearchable() ? 1 : 0);
        values.put("statut_fonctionnel", item.getFunctionalStatus());
        values.put("start_task_field", item.getStartTaskFieldId());
        values.put("end_task_field", item.getEndTaskFieldId());
        values.put("nfc_scans", item.getNbNfcScanRequired());
        values.put("settings", item.getSettings());
        values.put(LOCATION, item.getLocation());
        values.put("workflow_id", item.getWorkflowId());

        List<DAATrigger> triggers = item.getTriggers();

        // A null or empty trigger list is left out of the map, so an update through these values
        // does not write the triggers column, and the stored value stays.
        if (triggers != null && !triggers.isEmpty()) {
            values.put("triggers", triggersAdapter.toJson(triggers));
        }

        return values;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Structure create(Structure item) {
         item.beforeCreate();
        long id = getDb().insert(getTableName(), "XXX", values(item));
        if (id != -1 && item.getId() == null) {
            item.setId(id);
        }
        return item;
    }

    @Override
    public Structure createOrUpdate(Structure item) {
        if (item != null) {
            // An existing row is detected by exact id and version. A new version of a known id is
            // therefore inserted as a separate row, not written over the old one.
            if (findByIdAndVersion(item.getId(), item.getVersion()) != null) {
                update(item);
            } else {
                create(item);
            }
            // The cache entry for the id is replaced by this item, whichever version it holds.
            StructureCache.getInstance().put(item.getId(), item);
        }

        return item;
    }

    @Override
    public Structure findByPrimaryKey(Long id) {
        // Lookups hit the cache first. A miss stores whatever the base lookup returns, null
        // included, and a stored null counts as a miss again on the next call.
        Structure item = StructureCache.getInstance().get(id);
        if (item == null) {
            item = super.findByPrimaryKey(id);
            StructureCache.getInstance().put(id, item);
        }
        return item;
    }

    @Override
    public Structure fromCursor(Cursor cursor) {

        Structure structure = new Structure();
        structure.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        structure.setName(CursorUtils.extractStringOrNull(cursor, NAME));
        structure.setTopLevel(CursorUtils.extractBoolean(cursor, "top_level"));
        structure.setIconUrl(CursorUtils.extractStringOrNull(cursor, "iconUrl"));
        structure.setIconName(CursorUtils.extractStringOrNull(cursor, "iconName"));
        structure.setSettings(CursorUtils.extractStringOrNull(cursor, "settings"));
        structure.setSearchable(CursorUtils.extractBoolean(cursor, "searchable"));
        structure.setVersion(CursorUtils.extractIntOrZero(cursor, VERSION));
        structure.setFunctionalStatus(CursorUtils.extractLongOrNull(cursor, "statut_fonctionnel"));
        structure.setStartTaskFieldId(CursorUtils.extractLongOrNull(cursor, "start_task_field"));
        structure.setEndTaskFieldId(CursorUtils.extractLongOrNull(cursor, "end_task_field"));
        structure.setNbNfcScanRequired(CursorUtils.extractIntOrZero(cursor, "nfc_scans"));
        structure.setLocation(CursorUtils.extractStringOrNull(cursor, LOCATION));
        structure.setWorkflowId(CursorUtils.extractStringOrNull(cursor, "workflow_id"));

        String triggers = CursorUtils.extractStringOrNull(cursor, "triggers");

        // A malformed triggers JSON string is logged through printStackTrace and leaves the
        // triggers unset instead of failing the whole row.
        if (triggers != null) {
            try {
                structure.setTriggers(triggersAdapter.fromJson(triggers));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return structure;
    }

    @Override
    public Structure update(Structure item) {
        item.beforeUpdate();
        String[] args = new String[]{String.valueOf(item.getId()), String.valueOf(item.getVersion())};
        getDb().update(getTableName(), values(item), "_id = ? AND version = ?", args);
        return item;
    }

    /**
     * A lazily created map from structure id to Structure. It holds one entry per id, not per
     * version.
     */
    private static class StructureCache {

        private HashMap<Long, Structure> cache = new HashMap<>();
        private static StructureCache instance;

        private StructureCache() {
        }

        /**
         * The instance is created on first use and again after each reset.
         */
        public static StructureCache getInstance() {
            if (instance == null) {
                instance = new StructureCache();
            }
            return instance;
        }

        public static void reset() {
            StructureCache instance = StructureCache.instance;
            if (instance != null) {
                instance.cache.clear();
                // Nulling the map and the static instance makes the next getInstance start from an
                // empty cache.
                instance.cache = null;
                StructureCache.instance = null;
            }
        }

        public void remove(Long id) {
            cache.remove(id);
        }

        public Structure get(Long id) {
            return cache.get(id);
        }

        public void put(Long id, Structure item) {
            cache.put(id, item);
        }

    }

}
