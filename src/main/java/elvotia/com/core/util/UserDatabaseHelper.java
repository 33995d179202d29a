/*
 * Creates and migrates the User.db SQLite database that holds local users and app layout data
 * (apps, screens, pages, widgets, labels and more), and finds the device account of the connected
 * user. SQLiteOpenHelper calls onCreate once for a new database, which builds the version 15
 * schema directly, and calls onUpgrade when the stored version is lower than DATABASE_VERSION.
 * onUpgrade runs its steps in ascending order. Each step runs only when the version it introduces
 * lies between the old and new versions.
 */
package elvotia.com.core.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.settings.Settings;

/**
 * SQL Open Helper pour la base d'utilisateurs
 */
public class UserDatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's private database directory.
     */
    private static final String DATABASE_NAME = "User.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored number as
     * oldVersion. A schema change needs both the new definition in onCreate and a matching step in
     * onUpgrade, since a fresh install never runs onUpgrade.
     */
    private static final int DATABASE_VERSION = 15;

    private static final String LOG_TAG = "UserDatabaseHelper";

    /**
     * Package-private; SQLiteOpenHelper opens the file only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    UserDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists yet, so these statements must describe the full
     * current schema, including every column the upgrade steps add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate");
        // The timestamp columns and is_secure default to 0, the same defaults the upgrade steps
        // give when they add these columns.
        db.execSQL(
                "create table local_user"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                        + ", elvotia_id INTEGER"
                        + ", timestamp_context INTEGER DEFAULT 0"
                        + ", timestamp_structure INTEGER DEFAULT 0"
                        + ", timestamp_task INTEGER DEFAULT 0"
                        + ", salt TEXT"
                        + ",  TEXT"
                        + ", email TEXT"
                        + ", first_name TEXT"
                        + ", vertical_metier TEXT"
                        + ", last_name TEXT"
                        + ", company_title TEXT"
                        + ", platform_url TEXT"
                        + ", is_active INTEGER(1)"
                        + ", app_id INTEGER"
                        + ", is_secure INTEGER(1) DEFAULT 0"
                        + ", db_id TEXT" + ");");

        // These tables hold the layout data and are linked only by plain integer id columns such
        // as app_id, screen_id, page_id and label_id; no foreign key constraints are declared.
        db.execSQL("CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "logo TEXT, " +
                "widget_spacing INTEGER, " +
                "label_overlay INTEGER(1) default 1, " +
                "plateform_url TEXT, " +
                "server_id INTEGER, " +
                "updated_at INTEGER"+
                ");"
        );
        db.execSQL("CREATE TABLE screen (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "app_id INTEGER" +
                ");"
        );
        db.execSQL("CREATE TABLE splash (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "app_id INTEGER, " +
                "image TEXT, " +
                "active INTEGER(1) default 1, " +
                "color TEXT, " +
                "aspect TEXT" +
                ");"
        );
        db.execSQL("CREATE TABLE banner (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "app_id INTEGER, " +
                "image TEXT, " +
                "active INTEGER(1) default 1, " +
                "color TEXT, " +
                "position TEXT, " +
                "height INTEGER(1), " +
                "aspect TEXT" +
                ");"
        );
        db.execSQL("CREATE TABLE menu_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "target TEXT, " +
                "position INTEGER, " +
                "label_id INTEGER, " +
                "icon_type TEXT, " +
                "icon_value TEXT, " +
                "app_id INTEGER" +
                ");"
        );
        db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "label_id INTEGER, " +
                "side_menu INTEGER(1) default 1, " +
                "screen_id INTEGER" +
                ");"
        );
        // label rows are keyed by id and local together, so one label id can hold one value per
        // local.
        db.execSQL("CREATE TABLE label (_id INTEGER, " +
                "local TEXT, " +
                "value TEXT, " +
                "PRIMARY KEY (_id, local)" +
                ");"
        );
        db.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "page_id INTEGER, " +
                "label_id INTEGER, " +
                "type TEXT, " +
                "position INTEGER, " +
                "color TEXT, " +
                "target TEXT, " +
                "icon_type TEXT, " +
                "icon_value TEXT, " +
                "background TEXT" +
                ");"
        );
        db.execSQL("CREATE TABLE layout (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "page_id INTEGER, " +
                "label_id INTEGER(1) DEFAULT 1" +
                ");"
        );
        db.execSQL("CREATE TABLE layout_container (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "layout_id INTEGER, " +
                "x INTEGER, " +
                "y INTEGER, " +
                "width INTEGER, " +
                "height INTEGER" +
                ");"
        );
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key TEXT, " +
                "app_d INTEGER, " +
                "visible INTEGER(1), " +
                "editable INTEGER(1), " +
                "default_value TEXT " +
                ");"
        );
    }

    /**
     * Each step tests oldVersion < N && newVersion >= N, so an upgrade from 5 to 15 runs the steps
     * for 6, 7, 12, 13, 14 and 15 in that order; versions 8 to 11 have no step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On a read-only database nothing is altered, and the Settings resets below are skipped
        // too.
        if (!db.isReadOnly()) { // Modification de la structure de la base
            // Propre aux versions < 3
            if (oldVersion < 3 && newVersion >= 3) {
                // Ajout du champs verticalMetier dans la table local user

                db.execSQL("ALTER TABLE local_user ADD COLUMN vertical_metier TEXT");
            }

            // Propre aux versions < 4
            if (oldVersion < 4 && newVersion >= 4) {
                // Ajout du champ is_secure dans localUser
                db.execSQL("ALTER TABLE local_user ADD COLUMN is_secure INTEGER(1) DEFAULT 0");
            }

            // version 4-> version 5
            if (oldVersion < 5 && newVersion >= 5) {
                // SQLite fills existing rows with the DEFAULT 0 value of each added column.
                db.execSQL("ALTER TABLE local_user ADD COLUMN timestamp_context INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE local_user ADD COLUMN timestamp_task INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE local_user ADD COLUMN timestamp_structure INTEGER DEFAULT 0");
            }

            // version 5-> version 6
            if (oldVersion < 6 && newVersion >= 6) {
                // salt has no default, so existing rows get NULL.
                db.execSQL("ALTER TABLE local_user ADD COLUMN salt TEXT");
            }

            // version 6-> version 7
            if (oldVersion < 7 && newVersion >= 7) {
                // Clears is_secure on every existing user and resets the stored synchronization
                // timestamps, connected user, device id, token and vertical metier in Settings.
                db.execSQL("UPDATE local_user SET is_secure = 0");
                Settings.getInstance().resetsetLastSynchronizationTimestamps();
                Settings.getInstance().setConnectedUser(-1);
                Settings.getInstance().setDeviceId(null);
                Settings.getInstance().setToken(null);
                Settings.getInstance().setVerticalMetier(null);
            }

            // version 11-> version 12 add: app, screen, splash, banner, menu_entry, page, label, widget, layout, layout_container, settings
            if (oldVersion < 12 && newVersion >= 12) {
                // Creates the layout tables with the same definitions as onCreate, including the
                // columns that steps 13 to 15 add later, so the two places must be changed
                // together.
                db.execSQL("CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "name TEXT, " +
                        "logo TEXT, " +
                        "widget_spacing INTEGER, " +
                        "label_overlay INTEGER(1) default 1, " +
                        "plateform_url TEXT, " +
                        "server_id INTEGER, " +
                        "updated_at INTEGER" +
                        ");"
                );
                db.execSQL("CREATE TABLE screen (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "name TEXT, " +
                        "app_id INTEGER" +
                        ");"
                );
                db.execSQL("CREATE TABLE splash (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "app_id INTEGER, " +
                        "image TEXT, " +
                        "active INTEGER(1) default 1, " +
                        "color TEXT, " +
                        "aspect TEXT" +
                        ");"
                );
                db.execSQL("CREATE TABLE banner (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "app_id INTEGER, " +
                        "image TEXT, " +
                        "active INTEGER(1) default 1, " +
                        "color TEXT, " +
                        "position TEXT, " +
                        "height INTEGER(1), " +
                        "aspect TEXT" +
                        ");"
                );
                db.execSQL("CREATE TABLE menu_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "target TEXT, " +
                        "position INTEGER, " +
                        "label_id INTEGER, " +
                        "icon_type TEXT, " +
                        "icon_value TEXT, " +
                        "app_id INTEGER" +
                        ");"
                );
                db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "name TEXT, " +
                        "label_id INTEGER, " +
                        "side_menu INTEGER(1) default 1, " +
                        "screen_id INTEGER" +
                        ");"
                );
                db.execSQL("CREATE TABLE label (_id INTEGER, " +
                        "local TEXT, " +
                        "value TEXT, " +
                        "PRIMARY KEY (_id, local)" +
                        ");"
                );
                db.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "page_id INTEGER, " +
                        "label_id INTEGER, " +
                        "type TEXT, " +
                        "position INTEGER, " +
                        "color TEXT, " +
                        "target TEXT, " +
                        "icon_type TEXT, " +
                        "icon_value TEXT, " +
                        "background TEXT" +
                        ");"
                );
                db.execSQL("CREATE TABLE layout (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "name TEXT, " +
                        "page_id INTEGER, " +
                        "label_id INTEGER(1) DEFAULT 1" +
                        ");"
                );
                db.execSQL("CREATE TABLE layout_container (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "layout_id INTEGER, " +
                        "x INTEGER, " +
                        "y INTEGER, " +
                        "width INTEGER, " +
                        "height INTEGER" +
                        ");"
                );
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "key TEXT, " +
                        "app_d INTEGER, " +
                        "visible INTEGER(1), " +
                        "editable INTEGER(1), " +
                        "default_value TEXT " +
                        ");"
                );

                // Only local_user exists before this step, so it gains app_id by ALTER TABLE. The
                // Settings reset repeats step 7 and also sets the app id to -1.
                db.execSQL("ALTER TABLE local_user ADD COLUMN app_id INTEGER");
                db.execSQL("UPDATE local_user SET is_secure = 0");
                Settings.getInstance().resetsetLastSynchronizationTimestamps();
                Settings.getInstance().setConnectedUser(-1);
                Settings.getInstance().setAppId(-1);
                Settings.getInstance().setDeviceId(null);
                Settings.getInstance().setToken(null);
                Settings.getInstance().setVerticalMetier(null);
            }

            // version 12-> version 13
            if (oldVersion < 13 && newVersion >= 13) {
                // Step 12 already creates these columns, so on an upgrade that passes through 12
                // the check finds them and skips the ALTER, which SQLite would reject as a
                // duplicate column.
                addColumnIfMissing(db, "banner", "position", "TEXT");
                addColumnIfMissing(db, "banner", "height", "INTEGER(1)");
            }

            // version 13-> version 14
            if (oldVersion < 14 && newVersion >= 14) {
                addColumnIfMissing(db, "banner", "aspect", "TEXT");
                addColumnIfMissing(db, "splash", "aspect", "TEXT");
            }

            // version 14-> version 15
            if (oldVersion < 15 && newVersion >= 15) {
                // This default applies only when the column is added here; an app table built by
                // step 12 or onCreate has widget_spacing with no default.
                addColumnIfMissing(db, "app", "widget_spacing", "INTEGER default 1");
                addColumnIfMissing(db, "app", "label_overlay", "INTEGER(1) default 1");
                addColumnIfMissing(db, "widget", "background", "TEXT");
            }
        }
    }

    /**
     * Looks up the connected local user from the id stored in Settings and returns the device
     * account of this app's account type whose name equals that user's email.
     */
    public static Account getConnectedAccount(Context context){
        long localUserId = Settings.getInstance().getConnectedUser();
        LocalUser connectedUser = LocalUserDAO.getInstance().findByPrimaryKey(localUserId);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(BaseApplication.getAccountType());

        // Returns null when no user matches the id, no account of the type exists, or no account
        // name equals the email.
        if (connectedUser != null && accounts.length > 0) {
            for (Account account : accounts) {
                if (account.name.equals(connectedUser.getEmail())) {
                    return account;
                }
            }
        }

        return null;
    }

    static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        boolean columnMissing = true;
        String sql;
        Cursor c = db.rawQuery("PRAGMA table_info("+table+")", null);
        if (c.moveToFirst()) {
            do {
                if (column.equals(c.getString(1))) {
                    columnMissing = false;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();

        if (columnMissing) {
            // Table, column and type go into the statement text as given; type may carry a default
            // clause, as in the version 15 step.
            sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + ";";
            db.execSQL(sql);
            // Logged only after execSQL returns, so a failed ALTER leaves no log entry.
            Log.i(LOG_TAG, "Running: " + sql);
        }

    }
}
