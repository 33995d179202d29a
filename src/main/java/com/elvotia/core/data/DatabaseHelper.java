/*
 * Creates and migrates the app's local SQLite database, whose file is named after the device id
 * and whose schema is at version 48. On a fresh file, onCreate builds every table and index in the
 * latest shape directly. On an existing file, onUpgrade replays each numbered step newer than the
 * stored version, lowest first, and then re-issues a fixed set of index statements. Many
 * statements come as constants from the DAO classes, so the schema is split between this class and
 * those. Two static helpers build SQL text for parameterised queries.
 */
package com.elvotia.core.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvotia.core.data.dao.ContextItemDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.settings.Settings;

/**
 * Extends the platform's SQLiteOpenHelper, which calls onCreate when the file has no stored
 * version and onUpgrade when the stored version is lower than the one passed to its constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
        // The file name is the device id from Settings plus .db, so each device id gets its own
        // database file. The null factory selects the default cursor. 48 is the version onUpgrade
        // must reach, so raising it needs a matching upgrade step and the same change in onCreate.
        super(context, Settings.getInstance().getDeviceId() + ".db", null, 48);
    }

    public static String makePlaceholders(int len) {
        // A count below one throws instead of returning an empty string.
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity is exactly the result length: one ? plus a comma and a ? for each
            // further slot. For len 3 it reserves 5 chars and returns "?,?,?".
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Counts rows through longForQuery, which reads the first column of the first result row. A
     * null or empty selection counts the whole table; otherwise the selection becomes a WHERE
     * clause whose ? marks are bound from selectionArgs. The table and selection are pasted into
     * the SQL text unchanged; only selectionArgs are bound as values. Example: table documents,
     * selection "status = ?" and args {"2"} run select count(*) from documents where status = ?.
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        return DatabaseUtils.longForQuery(db,
                "select count(*) from " + table + (TextUtils.isEmpty(selection) ? "" : " where " + selection), selectionArgs);
    }

    /**
     * Runs on a file with no schema and builds the version 48 layout directly, so none of the
     * onUpgrade steps run for a fresh install. A table or column added through a new upgrade step
     * must also be added here, or new and upgraded installs end with different schemas.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Structures are keyed by the pair (_id, version), so several versions of one structure
        // can be stored side by side. Tables below refer to a structure either by both parts or by
        // _id alone.
        db.execSQL(
                "CREATE TABLE structures ("
                        + "_id INTEGER, version INTEGER, name TEXT, top_level INTEGER, iconUrl TEXT, iconName TEXT, settings TEXT, location TEXT, start_task_field INTEGER, end_task_field INTEGER, nfc_scans INTEGER, statut_fonctionnel INTEGER, searchable INTEGER DEFAULT 0, workflow_id TEXT, triggers TEXT, PRIMARY KEY(_id, version)"
                        + ");"
        );
        // Each field belongs to one structure version. The unique constraint rejects a second
        // field with the same name in the same structure_id and version, so inserting such a
        // duplicate fails unless the insert names a conflict strategy.
        db.execSQL(
                "CREATE TABLE structure_fields ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "server_id INTEGER, "
                        + "structure_id INTEGER, "
                        + "version INTEGER, "
                        + "name TEXT, "
                        + "type TEXT, "
                        + "active INTEGER, "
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
                        + "formula_field_type TEXT, "
                        + "auto_refresh INTEGER(1) DEFAULT 1, "
                        + "one_time_calculation INTEGER(1) DEFAULT 0, "
                        + "mobile_display TEXT, "
                        + "relationfield TEXT, "
                        + "scan_properties TEXT, "
                        + "label_text TEXT, "
                        + "tooltip TEXT, "
                        + "max_limit REAL, "
                        + "min_limit REAL, "
                        + "scannable TEXT, "
                        + "mapView INTEGER," +
                        "ratio TEXT," +
                        "resolution TEXT," +
                        "list_level INTEGER, "
                        + "searchable INTEGER, "
                        + "max INTEGER, "
                        + "search_key TEXT, "
                        + "display TEXT, "
                        + "group_filter TEXT, "
                        + "send_child_on_create INTEGER DEFAULT 0, "
                        + "richtext INTEGER DEFAULT 0, "
                        + "readOnly INTEGER(1) DEFAULT 0, "
                        + "banner INTEGER(1) DEFAULT 0,"
                        + "multi INTEGER(1) DEFAULT 0,"
                        + "structure_detail_id INTEGER DEFAULT 0, "
                        + "relation_id INTEGER DEFAULT 0,"
                        + "dependent_list INTEGER DEFAULT 0, "
                        + "dependent_list_start_level INTEGER DEFAULT 0,"
                        + "dependent_field_id INTEGER DEFAULT 0, "
                        + "dependent_list_max_level INTEGER DEFAULT 0, "
                        + "dependency TEXT, "
                        + "CONDITIONS_UUID TEXT, "
                        + "permissions TEXT, "
                        + "use_current_date INTEGER(1) DEFAULT 0, "
                        + "skip_validation INTEGER(1) DEFAULT 0, "
                        + "unique(structure_id, version, name)"
                        + ")"
        );
        // Index statements come from the DAO classes and must run after the table they cover has
        // been created.
        db.execSQL(StructureFieldDAO.CREATE_INDEX_ON_STRUCTURE_ID);
        // Links a master structure version to a detail structure. The master side references both
        // key columns, but the detail side references only _id, so a relation is not tied to one
        // detail version.
        db.execSQL(
                "CREATE TABLE structure_relations ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "master_structure_id INTEGER, "
                        + "master_structure_version INTEGER, "
                        + "detail_structure_id INTEGER, "
                        + "name TEXT, "
                        + "is_create INTEGER(1), "
                        + "is_select INTEGER(1) DEFAULT 1, "
                        + "is_edit INTEGER(1), "
                        + "is_multi INTEGER(1), "
                        + "is_gridview INTEGER(1), "
                        + "is_countable INTEGER(1) DEFAULT 0, "
                        + "is_support INTEGER(1) DEFAULT 0, "
                        + "color TEXT, "
                        + "FOREIGN KEY(master_structure_id, master_structure_version) REFERENCES structures(_id, version), "
                        + "FOREIGN KEY(detail_structure_id) REFERENCES structures(_id)"
                        + ");"
        );
        // Same statement as the version 23 step in onUpgrade, which drops and rebuilds this table.
        db.execSQL(
                "CREATE TABLE tasks ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "submission_id INTEGER, "
                        + "elvotia_id TEXT, "
                        + "created_at INTEGER, "
                        + "updated_at INTEGER, "
                        + "user_started_at INTEGER DEFAULT 0, "
                        + "start_date INTEGER, "
                        + "due_date INTEGER, "
                        + "delay_after INTEGER, "
                        + "delay_before INTEGER, "
                        + "duration INTEGER, "
                        + "status TEXT"
                        + ");"
        );
        db.execSQL(TaskDAO.CREATE_INDEX_ON_STATUS);
        db.execSQL(TaskDAO.CREATE_INDEX_ON_SUBMISSION_ID);
        db.execSQL(TaskDAO.CREATE_INDEX_ON_START_DATE);
        db.execSQL(TaskDAO.CREATE_INDEX_ON_ELVOTIA_ID);

        // updated_at and readable_updated_at default to -1, while all_items_readable and
        // deleted_at default to NULL. A row inserted without those columns therefore holds neither
        // 0 nor a timestamp in them.
        db.execSQL(
                "CREATE TABLE lists ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "caption TEXT, "
                        + "url TEXT, "
                        + "color TEXT, "
                        + "external_id TEXT, "
                        + "position INTEGER, "
                        + "level INTEGER, "
                        + "parent_id INTEGER, "
                        + "has_image INTEGER(1) DEFAULT 0, "
                        + "readable INTEGER(1) DEFAULT 1, "
                        + "force_display INTEGER(1) DEFAULT 1, "
                        + "readable_updated_at INTEGER DEFAULT -1, "
                        + "image_file TEXT, "
                        + "root_id INTEGER, "
                        + "updated_at INTEGER DEFAULT -1, "
                        + "all_items_readable INTEGER(1) DEFAULT NULL, "
                        + "deleted_at INTEGER DEFAULT NULL"
                        + ");"
        );
        db.execSQL(ListItemDAO.CREATE_INDEX_ON_ID);
        // The composite index on parent_id and then position lets lookups by parent read rows
        // already ordered by position. IF NOT EXISTS makes a repeat of this statement harmless.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_lists_parent_id ON lists (parent_id, position ASC)");
        db.execSQL(ListItemDAO.CREATE_INDEX_ON_ROOT_ID);
        db.execSQL(ListItemDAO.CREATE_INDEX_ON_CAPTION);
        // A document points to one structure version through structure_id and structure_version,
        // which are indexed together below. Rows inserted without them get number_in_structure -1,
        // isLocal 1, and 0 in the other defaulted flags.
        db.execSQL(
                "CREATE TABLE documents ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT , "
                        + "uuid TEXT, "
                        + "created_at INTEGER, "
                        + "updated_at INTEGER, "
                        + "sent_at INTEGER, "
                        + "server_created_at INTEGER, "
                        + "server_updated_at INTEGER, "
                        + "structure_id INTEGER, "
                        + "structure_version INTEGER, "
                        + "latitude REAL, "
                        + "longitude REAL, "
                        + "status INTEGER, "
                        + "type INTEGER DEFAULT 0, "
                        + "task_id INTEGER, "
                        + "nfc_scans INTEGER DEFAULT 0, "
                        + "image_file_path TEXT, "
                        + "description TEXT, "
                        + "representation TEXT, "
                        + "title TEXT, "
                        + "client_name TEXT, "
                        + "error_message TEXT, "
                        + "site_name TEXT, "
                        + "client_id INTEGER, "
                        + "site_id INTEGER, "
                        + "isSearchResult INTEGER DEFAULT 0, "
                        + "isRef INTEGER DEFAULT 0, "
                        + "tag_id TEXT, "
                        + "submission_number INTEGER DEFAULT 0, "
                        + "channels TEXT, "
                        + "istagRequired INTEGER DEFAULT 0, "
                        + "isCompleteRequired INTEGER DEFAULT 0, "
                        + "is_deleted INTEGER DEFAULT 0, "
                        + "saved_on_server INTEGER DEFAULT 0, "
                        + "isLocal INTEGER DEFAULT 1, "
                        + "is_assigned_to_me INTEGER DEFAULT 0, "
                        + "trigger_id TEXT, "
                        + "current_state TEXT, "
                        + "assigned_user_id INTEGER, "
                        + "number_in_structure INTEGER DEFAULT -1, "
                        + "FOREIGN KEY(structure_id) REFERENCES structures(_id)"
                        + ");"
        );
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_ID);
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_STATUS);
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_TASK_ID);
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_UUID);
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_STRUCTURE_ID_AND_STRUCTURE_VERSION);
        // Joins two rows of documents, a master and a detail, under one structure relation. Only
        // master_document_id gets an index here.
        db.execSQL("CREATE TABLE document_relations ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "master_document_id INTEGER, "
                + "detail_document_id INTEGER, "
                + "structure_relation_id INTEGER, "
                + "uploaded INTEGER, "
                + "count INTEGER DEFAULT 0, "
                + "support_id INTEGER, "
                + "support_index INTEGER, "
                + "x REAL, "
                + "y REAL, "
                + "deleted_at INTEGER, "
                + "FOREIGN KEY(master_document_id) REFERENCES documents(_id),"
                + "FOREIGN KEY(detail_document_id) REFERENCES documents(_id),"
                + "FOREIGN KEY(structure_relation_id) REFERENCES structure_relations(_id)"
                + ");");
        db.execSQL(DocumentRelationDAO.CREATE_INDEX_ON_MASTER_DOCUMENT_ID);
        db.execSQL("create table lines ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "document_id INTEGER, "
                + "structure_field_id INTEGER, "
                + "value TEXT, "
                + "label TEXT,"
                + "default_value TEXT,"
                + "initial_value TEXT"
                + ");");
        db.execSQL(LineDAO.CREATE_INDEX_ON_DOCUMENT_ID);
        db.execSQL(LineDAO.CREATE_INDEX_ON_VALUE);
        db.execSQL(LineDAO.CREATE_INDEX_ON_STRUCTURE_FIELD_ID);
        db.execSQL(LineDAO.CREATE_INDEX_ON_SF_AND_DOC);
        db.execSQL("create table logos ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "structure_field_id INTEGER, "
                + "logo_url TEXT, "
                + "logo_filename TEXT"
                + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_logos_structure_field_id ON logos (structure_field_id)");
        db.execSQL("CREATE TABLE conditions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uuid TEXT, "
                + "name TEXT, "
                + "cdt TEXT, "
                + "fields TEXT"
                + ");");
        // The UNIQUE pair stops the same field from being linked to the same relation twice.
        db.execSQL("CREATE TABLE structure_field_relations ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "structure_field_id INTEGER, "
                + "relation_id INTEGER, "
                + "FOREIGN KEY(structure_field_id) REFERENCES structure_fields(_id), "
                + "FOREIGN KEY(relation_id) REFERENCES structure_relations(_id), "
                + "UNIQUE(structure_field_id, relation_id)"
                + ");");

        // context
        db.execSQL("CREATE TABLE context ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "document_id TEXT, "
                + "deleted_at INTEGER DEFAULT NULL "
                + ");");

        // Same layout as the table created by the version 15 step.
        db.execSQL("CREATE TABLE support ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sf_id INTEGER, "
                + "master_id INTEGER, "
                + "level INTEGER, "
                + "name TEXT, "
                + "source TEXT, "
                + "uuid TEXT, "
                + "tiles TEXT"
                + ");");

        // Same layout as the version 14 step. That step already includes resource_channel, which
        // the version 28 step adds again for files upgraded earlier.
        db.execSQL("CREATE TABLE permissions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ressource_id INTEGER, "
                + "resource_channel TEXT, "
                + "ressource_type TEXT, "
                + "is_read INTEGER(1), "
                + "is_write INTEGER(1)"
                + ");");

    }

    /**
     * Applies every step whose number lies above oldVersion and at or below newVersion, lowest
     * first, so a file at any older version receives all later changes in order. Example: from 44
     * to 48 only the steps for 45, 46, 47 and 48 run. There are no steps for 22 or 35.
     * SQLiteOpenHelper runs onUpgrade inside a transaction, so a failing statement rolls back
     * every step and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {

        // A read-only handle cannot run ALTER or CREATE, so it returns without migrating anything.
        if (db.isReadOnly()) {
            return;
        }
        // Each guard checks both bounds, so a step runs only when the stored version is below its
        // number and the target is at or above it.
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("ALTER TABLE lists ADD COLUMN color TEXT");
            db.execSQL("ALTER TABLE lists ADD COLUMN url TEXT");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL(StructureDAO.ADD_FUNCTIONAL_STATUS);
        }
        if (oldVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE lines ADD COLUMN default_value TEXT");
        }
        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL(StructureDAO.ADD_REPRESENTATION);
        }
        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL("ALTER TABLE lists ADD COLUMN external_id TEXT");
        }
        // The table is created here with deleted_at already present, which is why the version 29
        // step has to cope with that column existing.
        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("CREATE TABLE context (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id TEXT, deleted_at INTEGER DEFAULT NULL );");
        }
        if (oldVersion < 8 && newVersion >= 8) {
            db.execSQL("ALTER TABLE lists ADD COLUMN level INTEGER");
        }
        if (oldVersion < 9 && newVersion >= 9) {
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_MOBILE_DISPLAY);
        }
        if (oldVersion < 10 && newVersion >= 10) {
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_RELATIONFIELD);
        }
        if (oldVersion < 11 && newVersion >= 11) {
            db.execSQL(StructureDAO.ADD_LOCATION);
        }
        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("ALTER TABLE lists ADD COLUMN has_image INTEGER(1) DEFAULT 0");
            db.execSQL("ALTER TABLE lists ADD COLUMN image_file TEXT");
        }
        if (oldVersion < 13 && newVersion >= 13) {
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_MAX_LIMIT);
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_MIN_LIMIT);
        }
        if (oldVersion < 14 && newVersion >= 14) {
            // This already includes resource_channel, so a file upgraded from below 14 reaches the
            // version 28 step with that column present.
            db.execSQL("CREATE TABLE permissions (_id INTEGER PRIMARY KEY AUTOINCREMENT, ressource_id INTEGER, resource_channel TEXT, ressource_type TEXT, is_read INTEGER(1), is_write INTEGER(1));");
        }
        if (oldVersion < 15 && newVersion >= 15) {
            db.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_POSITION);
            db.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_X);
            db.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_Y);
            db.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_POSITION_ID);
            db.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_INDEX);
            // Same layout as the support table in onCreate, so files upgraded through this step
            // and new files agree.
            db.execSQL("CREATE TABLE support (_id INTEGER PRIMARY KEY AUTOINCREMENT, sf_id INTEGER, master_id INTEGER, level INTEGER, name TEXT, source TEXT, uuid TEXT, tiles TEXT);");
        }
        if (oldVersion < 16 && newVersion >= 16) {
            db.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_COLOR);
        }
        if (oldVersion < 17 && newVersion >= 17) {
            db.execSQL(LineDAO.CREATE_INDEX_ON_SF_AND_DOC);
        }
        if (oldVersion < 18 && newVersion >= 18) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_IS_REF);
        }
        if (oldVersion < 19 && newVersion >= 19) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_SENT_AT);
            // This has to follow the ALTER above, because the column does not exist before it.
            // Existing documents whose status is neither 0 nor 1 take updated_at as their sent_at;
            // the others keep NULL.
            db.execSQL("UPDATE documents SET sent_at = updated_at WHERE status != 0 AND status != 1;");
        }
        if (oldVersion < 20 && newVersion >= 20) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_IS_TAG_REQUIRED);
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_TAG_ID);
        }
        if (oldVersion < 21 && newVersion >= 21) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_IS_COMPLETE_REQUIRED);
        }
        // With no step for 22, a file at 21 or 22 goes straight to this block.
        if (oldVersion < 23 && newVersion >= 23) {
            // Dropping the table discards every stored task row. The rebuilt table matches the
            // onCreate layout, including user_started_at.
            db.execSQL(new StringBuilder("DROP TABLE ").append(TaskDAO.getInstance().getTableName()).toString());
            db.execSQL(
                    "CREATE TABLE tasks ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "submission_id INTEGER, "
                            + "elvotia_id TEXT, "
                            + "created_at INTEGER, "
                            + "updated_at INTEGER, "
                            + "user_started_at INTEGER DEFAULT 0, "
                            + "start_date INTEGER, "
                            + "due_date INTEGER, "
                            + "delay_after INTEGER, "
                            + "delay_before INTEGER, "
                            + "duration INTEGER, "
                            + "status TEXT"
                            + ");"
            );
            // These columns land on tables that already exist, so they only need to follow the
            // earlier steps that created documents and structures.
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_TYPE);
            db.execSQL(StructureDAO.ADD_END_TASK);
            db.execSQL(StructureDAO.ADD_START_TASK);
            db.execSQL(StructureDAO.ADD_NFC_TASK);
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_NFC_SCANS);
        }
        if (oldVersion < 24 && newVersion >= 24) {
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_RICH_TEXT);
        }
        if (oldVersion < 25 && newVersion >= 25) {
            // This goes through addColumnIfMissing instead of a raw ALTER, because SQLite rejects
            // ADD COLUMN for a name the table already has.
            UserDatabaseHelper.addColumnIfMissing(db, "documents", "submission_number", "INTEGER default 0");
        }
        if (oldVersion < 26 && newVersion >= 26) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_SERVER_CREATED_AT);
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_SERVER_UPDATED_AT);
        }
        if (oldVersion < 27 && newVersion >= 27) {
            db.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_IS_COUNTABLE);
            db.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_COUNT);
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_SCAN_PROPERTIES);
        }
        if (oldVersion < 28 && newVersion >= 28) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_CHANNELS);
            // For a file first upgraded from below 14, the version 14 step already created
            // permissions with resource_channel. A plain ALTER would fail on that duplicate, so
            // the helper is used instead.
            UserDatabaseHelper.addColumnIfMissing(db, "permissions", "resource_channel", "TEXT");
        }
        if (oldVersion < 29 && newVersion >= 29) {
            // Same case for context. From 6 to 48, the version 7 step creates the table with
            // deleted_at, so this line runs with the column already present.
            UserDatabaseHelper.addColumnIfMissing(db, "context", "deleted_at", "INTEGER DEFAULT NULL");
        }
        if (oldVersion < 30 && newVersion >= 30) {
            db.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_AUTO_REFRESH);
        }
        if (oldVersion < 31 && newVersion >= 31) {
            // From below 23, the version 23 step rebuilds tasks with user_started_at, so the
            // column can already exist when this runs.
            UserDatabaseHelper.addColumnIfMissing(db, "tasks", "user_started_at", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 32 && newVersion >= 32) {
            db.execSQL(StructureDAO.ADD_SETTINGS);
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_REPRESENTATION);
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_TITLE);
        }
        if (oldVersion < 33 && newVersion >= 33) {
            db.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_IS_SELECT);
        }
        if (oldVersion < 34 && newVersion >= 34) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_SEND_CHILD_ON_CREATE);
        }
        if (oldVersion < 36 && newVersion >= 36) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_DISPLAY);
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_GROUP_FILTER);
        }
        if (oldVersion < 37 && newVersion >= 37) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_ASSIGNED_TO_ME);
        }
        if (oldVersion < 38 && newVersion >= 38) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_PERMISSIONS);
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_SKIP_VALIDATION);
        }
        if (oldVersion < 39 && newVersion >= 39) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_DEPENDENCY);
        }
        if (oldVersion < 40 && newVersion >= 40) {
            // Existing list rows take the defaults: readable 1 and readable_updated_at -1.
            db.execSQL("ALTER TABLE lists ADD COLUMN readable INTEGER(1) DEFAULT 1");
            db.execSQL("ALTER TABLE lists ADD COLUMN readable_updated_at INTEGER DEFAULT -1");
        }
        if (oldVersion < 41 && newVersion >= 41) {
            db.execSQL("ALTER TABLE lists ADD COLUMN all_items_readable INTEGER(1) DEFAULT NULL");
        }
        if (oldVersion < 42 && newVersion >= 42) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_TRIGGER_ID);
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_CURRENT_STATE);
            db.execSQL(StructureDAO.ADD_WORKFLOW_ID);
            db.execSQL(StructureDAO.ADD_TRIGGERS);
        }
        if (oldVersion < 43 && newVersion >= 43) {
            db.execSQL("ALTER TABLE lists ADD COLUMN force_display INTEGER(1) DEFAULT 0");
        }
        if (oldVersion < 44 && newVersion >= 44) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_ASSIGNED_USER_ID);
        }
        if (oldVersion < 45 && newVersion >= 45) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_USE_CURRENT_DATE);
        }
        if (oldVersion < 46 && newVersion >= 46) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_FORMULA_FIELD_TYPE);
        }
        if (oldVersion < 47 && newVersion >= 47) {
            db.execSQL(DocumentDAO.ALTER_ADD_COLUMN_NUMBER_IN_STRUCTURE);
        }
        if (oldVersion < 48 && newVersion >= 48) {
            db.execSQL(StructureFieldDAO.ALTER_TABLE_ADD_ONE_TIME_CALCULATION);
        }

        // These run after every upgrade whatever oldVersion was, once all steps have supplied the
        // tables and columns they cover, for example permissions from the version 14 step and
        // resource_channel from version 28. Because they repeat on each upgrade, each must succeed
        // when its index already exists.
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_UUID);
        db.execSQL(DocumentDAO.CREATE_INDEX_ON_ID);
        db.execSQL(PermissionDAO.CREATE_INDEX_ON_RESOURCE_ID_AND_TYPE);
        db.execSQL(PermissionDAO.CREATE_INDEX_ON_RESOURCE_CHANNEL);
        db.execSQL(ListItemDAO.CREATE_INDEX_ON_ID);
    }
}
