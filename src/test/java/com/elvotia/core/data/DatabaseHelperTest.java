/*
 * Builds each database with the current schema, records its tables and columns, and takes it back
 * to an older version by dropping the columns later steps add and setting the old version number.
 * It then reopens the file so the helper's upgrade runs, and compares the result with the recorded
 * schema. The device database is taken from versions 41 and 27 up to 48, and User.db from 15 up to
 * 18. Rows inserted at the old version are checked for their kept values and for the defaults of
 * the re-added columns.
 */
package com.elvotia.core.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Schema upgrades of the device database and User.db: an older file comes out with the current schema and its rows. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * The Robolectric application, whose database directory holds the files under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Table name to its column names. */
    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        // Sorted map and sets, so two schemas compare equal whatever the order of tables and
        // columns.
        Map<String, Set<String>> schema = new TreeMap<>();
        // SQLite's own tables and Android's android_metadata are left out, so only the app's
        // tables are compared.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (tables.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                    while (info.moveToNext()) columns.add(info.getString(1));
                }
                schema.put(tables.getString(0), columns);
            }
        }
        return schema;
    }

    /** Takes a current database back to an older version by dropping the columns the later steps add. */
    private static void downgrade(SQLiteDatabase db, int version, String... tableColumns) {
        for (String tableColumn : tableColumns) {
            // Each argument is "table.column"; the dot is escaped because split takes a regular
            // expression.
            String[] parts = tableColumn.split("\\.");
            db.execSQL("ALTER TABLE " + parts[0] + " DROP COLUMN " + parts[1]);
        }
        // The older version number is written to the file, so the next helper to open it sees that
        // version and upgrades from it.
        db.setVersion(version);
    }

    @Test
    public void deviceDatabaseFrom41() {
        Settings.getInstance().setDeviceId("device-upgrade");
        DatabaseHelper created = new DatabaseHelper(context);
        SQLiteDatabase db = created.getWritableDatabase();
        Map<String, Set<String>> current = schema(db);
        // The columns dropped here are those added by the steps after version 41.
        downgrade(db, 41, "documents.trigger_id", "documents.current_state", "documents.assigned_user_id", "documents.number_in_structure",
                "structures.workflow_id", "structures.triggers", "lists.force_display",
                "structure_fields.use_current_date", "structure_fields.formula_field_type", "structure_fields.one_time_calculation");
        // A row in the version-41 shape, used to check that the upgrade keeps its data.
        db.execSQL("INSERT INTO documents (uuid, structure_id, structure_version) VALUES (?, ?, ?)", new Object[]{"doc-41", 10, 3});
        // Closed so that a new helper reopens the file and runs the upgrade from 41.
        created.close();

        SQLiteDatabase upgraded = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(48, upgraded.getVersion());
        // After the upgrade the schema equals the one a fresh database was created with.
        assertEquals(current, schema(upgraded));
        try (Cursor document = upgraded.rawQuery("SELECT structure_version, number_in_structure FROM documents WHERE uuid = ?", new String[]{"doc-41"})) {
            assertTrue(document.moveToFirst());
            assertEquals(3, document.getInt(0));
            // The re-added number_in_structure column holds -1 for a row that existed before it.
            assertEquals(-1, document.getInt(1));
        }
    }

    @Test
    public void deviceDatabaseFrom27() {
        Settings.getInstance().setDeviceId("device-upgrade-27");
        DatabaseHelper created = new DatabaseHelper(context);
        SQLiteDatabase db = created.getWritableDatabase();
        // The schema of a freshly created database, the target the upgraded file must match.
        Map<String, Set<String>> current = schema(db);
        // permissions.resource_channel, context.deleted_at and tasks.user_started_at stay: the tables were created with them
        downgrade(db, 27, "documents.channels", "documents.representation", "documents.title", "documents.is_assigned_to_me",
                "documents.trigger_id", "documents.current_state", "documents.assigned_user_id", "documents.number_in_structure",
                "structures.settings", "structures.workflow_id", "structures.triggers", "structure_relations.is_select",
                "structure_fields.auto_refresh", "structure_fields.send_child_on_create", "structure_fields.display", "structure_fields.group_filter",
                "structure_fields.permissions", "structure_fields.skip_validation", "structure_fields.dependency",
                "structure_fields.use_current_date", "structure_fields.formula_field_type", "structure_fields.one_time_calculation",
                "lists.readable", "lists.readable_updated_at", "lists.all_items_readable", "lists.force_display");
        // Closed so that a new helper reopens the file and runs the upgrade from 27.
        created.close();

        SQLiteDatabase upgraded = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(48, upgraded.getVersion());
        assertEquals(current, schema(upgraded));
    }

    @Test
    public void userDatabaseFrom15() {
        // The app opened User.db at start; it is closed and taken back to version 15 under it
        PictbaseDB.getInstance().closeUser();
        // A fresh helper creates or opens User.db at the current version, giving the schema to
        // compare against.
        UserDatabaseHelper created = new UserDatabaseHelper(context);
        SQLiteDatabase db = created.getWritableDatabase();
        Map<String, Set<String>> current = schema(db);
        // Drops the three columns added after version 15 and marks the file as version 15.
        downgrade(db, 15, "local_user.custom_app", "local_user.refresh_token", "app.logo_path");
        // A row in the version-15 shape, used to check that the upgrade keeps its data.
        db.execSQL("INSERT INTO local_user (email, platform_url) VALUES (?, ?)", new Object[]{"user@example.com", "http://127.0.0.1:8080"});
        created.close();

        // The application reopens User.db here, which runs the upgrade to version 18.
        SQLiteDatabase upgraded = BaseApplication.getInstance().getUserDb();
        assertEquals(18, upgraded.getVersion());
        assertEquals(current, schema(upgraded));
        try (Cursor user = upgraded.rawQuery("SELECT platform_url, refresh_token FROM local_user WHERE email = ?", new String[]{"user@example.com"})) {
            assertTrue(user.moveToFirst());
            assertEquals("http://127.0.0.1:8080", user.getString(0));
            // The re-added refresh_token column holds null for a user row that existed before it.
            assertNull(user.getString(1));
        }
    }
}
