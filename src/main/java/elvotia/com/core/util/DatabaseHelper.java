/*
 * Creates and upgrades the app's local SQLite schema, stored in one file per device id at schema
 * version 28. onCreate builds every table and index in its current form in one pass. onUpgrade
 * instead replays additive steps, each gated by a version range, so that a database left at any
 * older version ends with the same columns and tables. Some DDL is inline and some comes from DAO
 * constants, so both must be kept in step when the schema changes. Two static helpers build a
 * row-count query and a comma-separated list of "?" bind markers.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.PermissionDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.settings.Settings;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The file name is the device id from Settings plus ".db", so each device id gets its own
     * separate database file. The null argument selects the default cursor factory. The version 28
     * must equal the highest block handled in onUpgrade; raising it needs a new upgrade block and
     * the same change in onCreate.
     */
    DatabaseHelper(Context context) {
        super(context, Settings.getInstance().getDeviceId() + ".db", null, 28);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d("DatabaseHelper", "onCreate");

        // The primary key is the pair (_id, version), so several versions of one structure can be
        // stored side by side under the same _id.
        database.execSQL("CREATE TABLE structures (_id INTEGER, version INTEGER, name TEXT, top_level INTEGER, iconUrl TEXT, iconName TEXT, representation TEXT, location TEXT, has_key_fields INTEGER, task_generator INTEGER, start_task_field INTEGER, end_task_field INTEGER, editable_after_post INTEGER, nfc_scans INTEGER, signatureApproval INTEGER, statut_fonctionnel INTEGER, searchable INTEGER DEFAULT 0, PRIMARY KEY(_id, version));");

        Log.d("DatabaseHelper", "Structure table created");

        // The _id column is a local autoincrement key, separate from server_id. The
        // unique(structure_id, version, name) constraint makes a plain INSERT of a second field
        // with the same name for the same structure version fail with a constraint error.
        database.execSQL("CREATE TABLE structure_fields (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, structure_id INTEGER, version INTEGER, name TEXT, type TEXT, active INTEGER, key_field INTEGER, format_mask TEXT, list_id INTEGER,position INTEGER, description TEXT, prefill_value TEXT, required INTEGER, auto_fill INTEGER, logo_url TEXT, page_number INTEGER, formula_value TEXT, mobile_display TEXT, relationfield TEXT, scan_properties TEXT, label_text TEXT, tooltip TEXT, max_limit REAL, min_limit REAL, scannable TEXT, mapView INTEGER,ratio TEXT,resolution TEXT,list_level INTEGER, searchable INTEGER, max INTEGER, search_key TEXT, display_mode INTEGER DEFAULT 0, richtext INTEGER DEFAULT 0, readOnly INTEGER(1) DEFAULT 0, banner INTEGER(1) DEFAULT 0,multi INTEGER(1) DEFAULT 0,structure_detail_id INTEGER DEFAULT 0, relation_id INTEGER DEFAULT 0,dependent_list INTEGER DEFAULT 0, dependent_list_start_level INTEGER DEFAULT 0,dependent_field_id INTEGER DEFAULT 0, dependent_list_max_level INTEGER DEFAULT 0, CONDITIONS_UUID TEXT, unique(structure_id, version, name))");

        // These index statements come from StructureFieldDAO and must run after the CREATE TABLE
        // above, because each index refers to the table.
        database.execSQL(StructureFieldDAO.CREATE_INDEX_ON_STRUCTURE_ID);
        database.execSQL(StructureFieldDAO.CREATE_INDEX_ON_ACTIVE);
        database.execSQL(StructureFieldDAO.CREATE_INDEX_ON_KEY_FIELD);

        Log.d("DatabaseHelper", "StructureField table created");

        // The master side refers to a structure by (_id, version), while the detail side refers to
        // _id only. SQLite checks foreign keys only when enforcement is switched on for the
        // connection, and this class does not switch it on.
        database.execSQL("CREATE TABLE structure_relations (_id INTEGER PRIMARY KEY AUTOINCREMENT, master_structure_id INTEGER, master_structure_version INTEGER, detail_structure_id INTEGER, name TEXT, is_multi INTEGER(1), is_create INTEGER(1), is_edit INTEGER(1), is_gridview INTEGER(1), is_countable INTEGER(1), is_support INTEGER(1) DEFAULT 0, color TEXT, FOREIGN KEY(master_structure_id, master_structure_version) REFERENCES structures(_id, version), FOREIGN KEY(detail_structure_id) REFERENCES structures(_id));");

        Log.d("DatabaseHelper", "StructureRelation table created");

        // If no value is inserted for android_calendar_entry_id, it is stored as -1.
        database.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER, updated_at INTEGER, submission_id INTEGER, delay_after INTEGER, delay_before INTEGER, start_date INTEGER, duration INTEGER, status TEXT, elvotia_id TEXT, due_date INTEGER, android_calendar_entry_id INTEGER DEFAULT -1);");

        database.execSQL(TaskDAO.CREATE_INDEX_ON_STATUS);
        database.execSQL(TaskDAO.CREATE_INDEX_ON_SUBMISSION_ID);
        database.execSQL(TaskDAO.CREATE_INDEX_ON_START_DATE);
        database.execSQL(TaskDAO.CREATE_INDEX_ON_ELVOTIA_ID);

        Log.d("DatabaseHelper", "Task table created");

        // Rows form a tree through parent_id and root_id. When they are not supplied, updated_at
        // and deleted_at are stored as -1 rather than NULL.
        database.execSQL("CREATE TABLE lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, caption TEXT, url TEXT, color TEXT, external_id TEXT, position INTEGER, level INTEGER, parent_id INTEGER, has_image INTEGER(1) DEFAULT 0, image_file TEXT, root_id INTEGER, latitude REAL, longitude REAL, updated_at INTEGER DEFAULT -1, deleted_at INTEGER DEFAULT -1);");

        // Putting position second in the key lets the children of one parent be read in position
        // order straight from the index.
        database.execSQL("create index if not exists idx_lists_parent_id on lists (parent_id, position ASC)");
        database.execSQL("create index if not exists idx_lists_root_id on lists (root_id)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_lists_caption ON lists (caption)");

        Log.d("DatabaseHelper", "List table created");

        // Most flag columns default to 0, but isLocal defaults to 1. As a result, a row inserted
        // without that column counts as local.
        database.execSQL("create table documents (_id INTEGER PRIMARY KEY AUTOINCREMENT , uuid TEXT, created_at INTEGER, updated_at INTEGER, sent_at INTEGER, server_created_at INTEGER, server_updated_at INTEGER, task_id INTEGER, structure_id INTEGER, structure_version INTEGER, latitude REAL, longitude REAL, status INTEGER, type INTEGER DEFAULT 0, nfc_scans INTEGER DEFAULT 0, emailed INTEGER, trashed INTEGER, updated_by_user INTEGER, image_file_path TEXT, key_field_value TEXT, description TEXT, client_name TEXT, error_message TEXT, site_name TEXT, client_id INTEGER, site_id INTEGER, isSearchResult INTEGER DEFAULT 0, isRef INTEGER DEFAULT 0, tag_id TEXT, submission_number INTEGER DEFAULT 0, channels TEXT, istagRequired INTEGER DEFAULT 0, isCompleteRequired INTEGER DEFAULT 0, isSavedFromServer INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0, saved_on_server INTEGER DEFAULT 0, isLocal INTEGER DEFAULT 1, FOREIGN KEY(structure_id) REFERENCES structures(_id));");

        database.execSQL("create index if not exists idx_documents_status on documents (status)");
        database.execSQL(DocumentDAO.CREATE_INDEX_ON_TASK_ID);
        database.execSQL(DocumentDAO.CREATE_INDEX_ON_UUID);
        database.execSQL("create index if not exists idx_documents_trashed on documents (trashed)");
        database.execSQL(DocumentDAO.CREATE_INDEX_ON_STRUCTURE_ID_AND_STRUCTURE_VERSION);

        Log.d("DatabaseHelper", "Document table created");

        // Each row links a master document to a detail document through a structure relation. The
        // x, y, support_id and support_index columns place the detail on a support.
        database.execSQL("CREATE TABLE document_relations (_id INTEGER PRIMARY KEY AUTOINCREMENT, master_document_id INTEGER, detail_document_id INTEGER, structure_relation_id INTEGER, uploaded INTEGER, count INTEGER DEFAULT 0, support_id INTEGER, support_index INTEGER, x REAL, y REAL, deleted_at INTEGER, FOREIGN KEY(master_document_id) REFERENCES documents(_id),FOREIGN KEY(detail_document_id) REFERENCES documents(_id),FOREIGN KEY(structure_relation_id) REFERENCES structure_relations(_id));");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_document_relations_master_document_id ON document_relations (master_document_id)");
        Log.d("DatabaseHelper", "DocumentRelation table created");


        database.execSQL("CREATE TABLE structure_conditions (_id INTEGER PRIMARY KEY AUTOINCREMENT, condition_value TEXT, structure_id INTEGER, FOREIGN KEY(structure_id) REFERENCES structures(_id));");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_structure_conditions_structure_id ON structure_conditions (structure_id)");

        // This table is a plain link between fields and conditions. It has no key of its own and
        // no unique constraint.
        database.execSQL("CREATE TABLE structure_conditions_structure_fields (structure_field_id INTEGER, structure_condition_id INTERNET, FOREIGN KEY(structure_field_id) REFERENCES structure_fields(_id), FOREIGN KEY(structure_condition_id) REFERENCES structure_conditions(_id));");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_structure_conditions_structure_fields_structure_condition_id ON structure_conditions_structure_fields (structure_condition_id)");
        Log.d("DatabaseHelper", "StructureCondition table created");

        database.execSQL("create table lines (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id INTEGER, structure_field_id INTEGER, value TEXT, label TEXT,default_value TEXT,initial_value TEXT);");

        database.execSQL(LineDAO.CREATE_INDEX_ON_DOCUMENT_ID);
        database.execSQL(LineDAO.CREATE_INDEX_ON_VALUE);
        database.execSQL(LineDAO.CREATE_INDEX_ON_STRUCTURE_FIELD_ID);
        database.execSQL(LineDAO.CREATE_INDEX_ON_SF_AND_DOC);

        Log.d("DatabaseHelper", "Line table created");

        database.execSQL("create table logos (_id INTEGER PRIMARY KEY AUTOINCREMENT, structure_field_id INTEGER, logo_url TEXT, logo_filename TEXT);");

        database.execSQL("CREATE INDEX IF NOT EXISTS idx_logos_structure_field_id ON logos (structure_field_id)");

        Log.d("DatabaseHelper", "Logo table created");

        database.execSQL("CREATE TABLE conditions (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, cdt TEXT, fields TEXT);");
        Log.d("DatabaseHelper", "Condition table created");


        // UNIQUE(structure_field_id, relation_id) allows each field to be linked to a given
        // relation at most once.
        database.execSQL("CREATE TABLE structure_field_relations (_id INTEGER PRIMARY KEY AUTOINCREMENT, structure_field_id INTEGER, relation_id INTEGER, FOREIGN KEY ( structure_field_id ) REFERENCES structure_fields(_id), FOREIGN KEY(relation_id) REFERENCES structure_relations(_id),  UNIQUE(structure_field_id, relation_id)) ;");
        Log.d("DatabaseHelper", "StructureFieldRelations table created");

        // Here document_id is declared TEXT, unlike the INTEGER document ids used in the other
        // tables.
        database.execSQL("create table context (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id TEXT);");

        database.execSQL("CREATE TABLE support (_id INTEGER PRIMARY KEY AUTOINCREMENT, sf_id INTEGER, master_id INTEGER, level INTEGER, name TEXT, source TEXT, source_server_id TEXT, uuid TEXT, tiles TEXT);");

        database.execSQL("create table permissions (_id INTEGER PRIMARY KEY AUTOINCREMENT, ressource_id INTEGER, resource_channel TEXT, ressource_type TEXT, is_read INTEGER(1), is_write INTEGER(1));");

        // When no value is given, the access flag defaults to 0.
        database.execSQL("CREATE TABLE list_access_set (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, root_id INTEGER, access INTEGER(1) DEFAULT 0, updated_at INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Returns early without migrating, because the ALTER, CREATE and DROP statements below
        // cannot run on a read-only connection.
        if (database.isReadOnly())
            return ;

        // Each block runs only when its version N lies in the range (oldVersion, newVersion]. The
        // blocks are checked in ascending order, so every step runs exactly once. For example,
        // going from 5 to 28 skips blocks 2 to 5 and runs blocks 6 to 28 in order.
        if (oldVersion < 2 && newVersion >= 2) {
            database.execSQL("ALTER TABLE lists ADD COLUMN color TEXT");
            database.execSQL("ALTER TABLE lists ADD COLUMN url TEXT");
        }

        if (oldVersion < 3 && newVersion >= 3) {
            database.execSQL("ALTER TABLE structures ADD COLUMN statut_fonctionnel INTEGER");
        }

        if (oldVersion < 4 && newVersion >= 4) {
            database.execSQL("ALTER TABLE lines ADD COLUMN default_value TEXT");

        }

        if (oldVersion < 5 && newVersion >= 5) {
            database.execSQL("ALTER TABLE structures ADD COLUMN representation TEXT");
        }

        if (oldVersion < 6 && newVersion >= 6) {
            database.execSQL("ALTER TABLE lists ADD COLUMN external_id TEXT");
        }

        if (oldVersion < 7 && newVersion >= 7) {
            // This statement is the same as the one in onCreate, and it brings databases created
            // before version 7 up to the same layout.
            database.execSQL("create table context (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id TEXT);");
        }

        if (oldVersion < 8 && newVersion >= 8) {
            database.execSQL("ALTER TABLE lists ADD COLUMN level INTEGER");
        }

        if (oldVersion < 9 && newVersion >= 9) {
            database.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_MOBILE_DISPLAY);
        }

        if (oldVersion < 10 && newVersion >= 10) {
            database.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_RELATIONFIELD);
        }

        if (oldVersion < 11 && newVersion >= 11) {
            database.execSQL("ALTER TABLE structures ADD COLUMN location TEXT");
        }

        if (oldVersion < 12 && newVersion >= 12) {
            database.execSQL("ALTER TABLE lists ADD COLUMN has_image INTEGER(1) DEFAULT 0");
            database.execSQL("ALTER TABLE lists ADD COLUMN image_file TEXT");
        }

        if (oldVersion < 13 && newVersion >= 13) {
            database.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_MAX_LIMIT);
            database.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_MIN_LIMIT);
        }

        if (oldVersion < 14 && newVersion >= 14) {
            // This CREATE is the same as the one for permissions in onCreate, and the two must
            // stay identical.
            database.execSQL("create table permissions (_id INTEGER PRIMARY KEY AUTOINCREMENT, ressource_id INTEGER, resource_channel TEXT, ressource_type TEXT, is_read INTEGER(1), is_write INTEGER(1));");
        }

        // The columns added here come from DAO constants. In SQLite, ALTER TABLE ADD COLUMN fails
        // if the column already exists, so each step relies on running only once.
        if (oldVersion < 15 && newVersion >= 15) {
            database.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_POSITION);

            database.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_X);
            database.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_Y);
            database.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_POSITION_ID);
            database.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_INDEX);


            // This statement matches the support table in onCreate.
            database.execSQL("CREATE TABLE support (_id INTEGER PRIMARY KEY AUTOINCREMENT, sf_id INTEGER, master_id INTEGER, level INTEGER, name TEXT, source TEXT, source_server_id TEXT, uuid TEXT, tiles TEXT);");
        }

        if (oldVersion < 16 && newVersion >= 16) {
            database.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_COLOR);
        }

        if (oldVersion < 17 && newVersion >= 17) {
            database.execSQL(LineDAO.CREATE_INDEX_ON_SF_AND_DOC);
        }

        if (oldVersion < 18 && newVersion >= 18) {
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_IS_REF);
        }
        if (oldVersion < 19 && newVersion >= 19) {
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_SENT_AT);
            // It runs after the ALTER in the same block, so the sent_at column already exists when
            // this statement executes.
            database.execSQL(DocumentDAO.MIGRATE_SENT_AT);
        }
        if (oldVersion < 20 && newVersion >= 20) {
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_IS_TAG_REQUIRED);
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_TAG_ID);
        }

        if (oldVersion < 21 && newVersion >= 21) {
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_IS_COMPLETE_REQUIRED);
        }
        if (oldVersion < 22 && newVersion >= 22) {
            // This statement matches the list_access_set table in onCreate.
            database.execSQL("CREATE TABLE list_access_set (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, root_id INTEGER, access INTEGER(1) DEFAULT 0, updated_at INTEGER);");

        }

        if (oldVersion < 23 && newVersion >= 23) {
            // Dropping the table discards every existing task row. The table is then recreated
            // with the same definition that onCreate uses.
            database.execSQL("DROP TABLE " + TaskDAO.getInstance().getTableName());
            database.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER, updated_at INTEGER, submission_id INTEGER, delay_after INTEGER, delay_before INTEGER, start_date INTEGER, duration INTEGER, status TEXT, elvotia_id TEXT, due_date INTEGER, android_calendar_entry_id INTEGER DEFAULT -1);");

            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_TYPE);

            // These three structure columns appear in the onCreate definition, so both paths end
            // with the same table.
            database.execSQL("ALTER TABLE structures ADD COLUMN end_task_field INTEGER");
            database.execSQL("ALTER TABLE structures ADD COLUMN start_task_field INTEGER");
            database.execSQL("ALTER TABLE structures ADD COLUMN nfc_scans INTEGER");

            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_NFC_SCANS);
        }

        if (oldVersion < 24 && newVersion >= 24) {
            database.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_RICH_TEXT);
        }
        if (oldVersion < 25 && newVersion >= 25) {
            // Unlike the plain ALTERs around it, this step goes through
            // UserDatabaseHelper.addColumnIfMissing.
            UserDatabaseHelper.addColumnIfMissing(database, "documents", "submission_number", "INTEGER default 0");
        }
        if (oldVersion < 26 && newVersion >= 26) {
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_SERVER_CREATED_AT);
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_SERVER_UPDATED_AT);
        }
        if (oldVersion < 27 && newVersion >= 27) {
            database.execSQL(StructureRelationDAO.ALTER_TABLE_ADD_IS_COUNTABLE);
            database.execSQL(DocumentRelationDAO.ALTER_TABLE_ADD_COUNT);
            database.execSQL(StructureFieldDAO.ALTER_ADD_COLUMN_SCAN_PROPERTIES);
        }
        if (oldVersion < 28 && newVersion >= 28) {
            database.execSQL(DocumentDAO.ALTER_ADD_COLUMN_CHANNELS);
            UserDatabaseHelper.addColumnIfMissing(database, "permissions", "resource_channel", "TEXT");
            // This reuses the same uuid index statement that onCreate runs on the documents table.
            database.execSQL(DocumentDAO.CREATE_INDEX_ON_UUID);
        }
    }

    /**
     * Counts the rows of a table, optionally filtered. The table and the selection are joined into
     * the SQL as raw text, and only selectionArgs are bound to the "?" markers.
     * DatabaseUtils.longForQuery returns the first column of the first row as a long.
     */
    public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        // With a null or empty selection, no WHERE clause is added and every row is counted. For
        // example, table "documents", selection "status = ?" and args {"2"} give "select count(*)
        // from documents where status = ?" with 2 bound to the marker.
        return DatabaseUtils.longForQuery(db, "select count(*) from " + table + (!TextUtils.isEmpty(selection) ? " where " + selection : ""), selectionArgs);
    }

    /**
     * Builds len bind markers joined by commas, for use inside an IN (...) clause. For example,
     * len 3 gives "?,?,?".
     */
    public static String makePlaceholders(int len) {
        // A zero or negative count throws, so the method never returns an empty string.
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity len * 2 - 1 fits the result exactly: len markers plus len - 1 commas,
            // for example 3 + 2 = 5 for "?,?,?".
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            // The first marker is written without a comma, and the loop adds ",?" for each of the
            // remaining len - 1 markers.
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
