/*
 * SQLiteOpenHelper for User.db at schema version 18, holding local users and the app customisation
 * tables. New files get the full schema from onCreate. Existing files go through onUpgrade, which
 * runs each versioned step whose number is above the old version and at or below the new one.
 * Steps 7 and 12 also reset the signed-in state in Settings and clear ApiDataRepository. A static
 * helper finds the AccountManager account that matches the connected local user's email.
 */
package com.elvotia.core.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.customisation.model.Widget;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.settings.Settings;

import timber.log.Timber;

public class UserDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Package-private, so PictbaseDB creates it. Raising 18 makes Android call onUpgrade on
     * existing files, so onCreate and a new upgrade step have to change together.
     */
    UserDatabaseHelper(Context context) {
        super(context, "User.db", null, 18);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This schema has to match what the upgrade steps produce from older files, because a
        // database can reach version 18 either way.
        db.execSQL("CREATE TABLE local_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, elvotia_id INTEGER, email TEXT, first_name TEXT, last_name TEXT, platform_url TEXT, vertical_metier TEXT, app_id INTEGER, custom_app TEXT, refresh_token TEXT, timestamp_context INTEGER DEFAULT 0, timestamp_structure INTEGER DEFAULT 0, timestamp_task INTEGER DEFAULT 0, db_id TEXT, salt TEXT, is_secure INTEGER(1) DEFAULT 0);");
        db.execSQL("CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, logo TEXT, logo_path TEXT, widget_spacing INTEGER, label_overlay INTEGER(1) default 1, plateform_url TEXT, server_id INTEGER, updated_at INTEGER);");
        db.execSQL("CREATE TABLE screen (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, app_id INTEGER);");
        db.execSQL("CREATE TABLE splash (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, image TEXT, active INTEGER(1) default 1, color TEXT, aspect TEXT);");
        db.execSQL("CREATE TABLE banner (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, image TEXT, active INTEGER(1) default 1, color TEXT, position TEXT, height INTEGER(1), aspect TEXT);");
        db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, label_id INTEGER, side_menu INTEGER(1) default 1, screen_id INTEGER);");
        db.execSQL("CREATE TABLE label (_id INTEGER, local TEXT, value TEXT, PRIMARY KEY (_id, local));");
        db.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, label_id INTEGER, type TEXT, position INTEGER, color TEXT, target TEXT, icon_type TEXT, icon_value TEXT, background TEXT);");
        db.execSQL("CREATE TABLE layout (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, page_id INTEGER, label_id INTEGER(1) DEFAULT 1);");
        db.execSQL("CREATE TABLE layout_container (_id INTEGER PRIMARY KEY AUTOINCREMENT, layout_id INTEGER, x INTEGER, y INTEGER, width INTEGER, height INTEGER);");
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, app_d INTEGER, visible INTEGER(1), editable INTEGER(1), default_value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A read-only database cannot be altered, so no step is applied.
        if (db.isReadOnly()) {
            return;
        }

        // Each block runs when the old version is below its number and the new version reaches it.
        // Example: upgrading from 14 to 18 runs the blocks for 15, 16, 17 and 18 in that order and
        // none before them. There is no block for versions 8 to 11.
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL(LocalUserDAO.ALTER_ADD_VM);
        }

        if (oldVersion < 4 && newVersion >= 4) {
            db.execSQL(LocalUserDAO.ALTER_SECURE);
        }

        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL(LocalUserDAO.ALTER_TIMESTAMP_CONTEXT);
            db.execSQL(LocalUserDAO.ALTER_TIMESTAMP_TASK);
            db.execSQL(LocalUserDAO.ALTER_TIMESTAMP_STRUCTURE);
        }

        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL(LocalUserDAO.ALTER_SALT);
        }

        if (oldVersion < 7 && newVersion >= 7) {
            // Clears is_secure for every local user. It also resets the connected user, email,
            // device id, sync timestamps and vertical in Settings, and clears ApiDataRepository,
            // so no user stays connected.
            db.execSQL("UPDATE local_user SET is_secure = 0");
            Settings s = Settings.getInstance();
            s.resetsetLastSynchronizationTimestamps();
            s.setConnectedUser(-1L);
            s.setConnectedUserEmail(null);
            s.setDeviceId(null);
            ApiDataRepository.INSTANCE.clean();
            s.setVerticalMetier(null);
        }

        // These are plain CREATE TABLE statements without IF NOT EXISTS, so the tables must not
        // exist yet. They match onCreate. The reset from version 7 runs again and also clears the
        // app id.
        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, logo TEXT, logo_path TEXT, widget_spacing INTEGER, label_overlay INTEGER(1) default 1, plateform_url TEXT, server_id INTEGER, updated_at INTEGER);");
            db.execSQL("CREATE TABLE screen (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, app_id INTEGER);");
            db.execSQL("CREATE TABLE splash (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, image TEXT, active INTEGER(1) default 1, color TEXT, aspect TEXT);");
            db.execSQL("CREATE TABLE banner (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, image TEXT, active INTEGER(1) default 1, color TEXT, position TEXT, height INTEGER(1), aspect TEXT);");
            db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, label_id INTEGER, side_menu INTEGER(1) default 1, screen_id INTEGER);");
            db.execSQL("CREATE TABLE label (_id INTEGER, local TEXT, value TEXT, PRIMARY KEY (_id, local));");
            db.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, label_id INTEGER, type TEXT, position INTEGER, color TEXT, target TEXT, icon_type TEXT, icon_value TEXT, background TEXT);");
            db.execSQL("CREATE TABLE layout (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, page_id INTEGER, label_id INTEGER(1) DEFAULT 1);");
            db.execSQL("CREATE TABLE layout_container (_id INTEGER PRIMARY KEY AUTOINCREMENT, layout_id INTEGER, x INTEGER, y INTEGER, width INTEGER, height INTEGER);");
            db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, app_d INTEGER, visible INTEGER(1), editable INTEGER(1), default_value TEXT);");

            db.execSQL(LocalUserDAO.ALTER_APP_ID);

            db.execSQL("UPDATE local_user SET is_secure = 0");
            Settings s = Settings.getInstance();
            s.resetsetLastSynchronizationTimestamps();
            s.setConnectedUser(-1L);
            s.setConnectedUserEmail(null);
            s.setAppId(-1L);
            s.setDeviceId(null);
            ApiDataRepository.INSTANCE.clean();
            s.setVerticalMetier(null);
        }

        if (oldVersion < 13 && newVersion >= 13) {
            // A checked add is used because a file that ran the version-12 block already has these
            // columns from its CREATE statements, and a plain ALTER would fail on a duplicate
            // column. Example: upgrading from 6 creates banner with position and height, so both
            // calls here do nothing.
            addColumnIfMissing(db, "banner", "position", "TEXT");
            addColumnIfMissing(db, "banner", "height", "INTEGER(1)");
        }

        if (oldVersion < 14 && newVersion >= 14) {
            addColumnIfMissing(db, "banner", "aspect", "TEXT");
            addColumnIfMissing(db, "splash", "aspect", "TEXT");
        }

        if (oldVersion < 15 && newVersion >= 15) {
            // Same reason as above: version 12 already created these app columns. The widget
            // column name comes from the Widget companion constant.
            addColumnIfMissing(db, "app", "widget_spacing", "INTEGER default 1");
            addColumnIfMissing(db, "app", "label_overlay", "INTEGER(1) default 1");
            addColumnIfMissing(db, "widget", Widget.Companion.getWIDGET_MODEL_KEY_BACKGROUND(), "TEXT");
        }

        if (oldVersion < 16 && newVersion >= 16) {
            db.execSQL(LocalUserDAO.ALTER_CUSTOM_APP);
        }

        if (oldVersion < 17 && newVersion >= 17) {
            // A SQLiteException from this ALTER is logged and swallowed so the version-18 step
            // still runs.
            try {
                db.execSQL(AppDAO.ADD_LOGO_PATH_COLUMN);
            } catch (SQLiteException e) {
                Timber.e("Already there!");
            }
        }

        if (oldVersion < 18 && newVersion >= 18) {
            db.execSQL(LocalUserDAO.ALTER_REFRESH_TOKEN);
        }
    }

    static void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String typeAsString) {
        Cursor cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean addColumn = true;

        if (cur.moveToFirst()) {
            do {
                if (columnName.equals(cur.getString(1))) {
                    addColumn = false;
                    break;
                }
            } while (cur.moveToNext());
        }
        cur.close();

        if (addColumn) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + typeAsString + ";");
        }
    }

    /**
     * Returns the first account of the app's type whose name equals the connected local user's
     * email, compared through toLowerCase in the default locale. Returns null when the connected
     * id in Settings matches no local user, when no account of that type exists, or when none
     * matches.
     */
    public static android.accounts.Account getConnectedAccount(Context context) {
        Settings s = Settings.getInstance();
        long connectedUserId = s.getConnectedUser();
        LocalUser lu = LocalUserDAO.getInstance().findByPrimaryKey(connectedUserId);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(BaseApplication.getAccountType());

        if (lu != null && accounts.length > 0) {
            for (Account account : accounts) {
                if (account.name.toLowerCase().equals(lu.getEmail().toLowerCase())) {
                    return account;
                }
            }
        }

        return null;
    }
}
