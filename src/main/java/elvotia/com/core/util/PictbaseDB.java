/*
 * Owns two SQLite databases through one eagerly built shared instance: a device database opened
 * with DatabaseHelper and a user database opened with UserDatabaseHelper. open and openUser close
 * any earlier helper and handle, then build new ones and obtain a writable handle. The transaction
 * methods, close, closeUser and the getters work on whatever handles are currently held, and every
 * change to them happens under one static lock. exportDatabase and importDatabase close both
 * databases before copying their files and do not reopen them. Until open or openUser succeeds,
 * the getters return null and the matching transaction calls do nothing.
 */
package elvotia.com.core.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.model.LocalUser;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

/**
 * PictbaseDB
 */
public class PictbaseDB {

    /**
     * Created when the class loads, so getInstance needs no synchronization.
     */
    private static PictbaseDB instance = new PictbaseDB();
    /**
     * One static lock guards both databases, both helpers and the file copies in export and
     * import. Work on either database therefore waits for the other.
     */
    private static final Object lock = new Object();

    // singleton DB
    private SQLiteDatabase database = null;
    /**
     * Null until openUser succeeds, and again after closeUser.
     */
    private SQLiteDatabase userDatabase = null;

    // singleton DB Helper
    private DatabaseHelper dbHelper = null;
    private UserDatabaseHelper userDBHelper = null;

    private PictbaseDB() {
        // private instantiation
    }

    /**
     * @return the singleton instance
     */
    public static PictbaseDB getInstance() {
        return instance;
    }

    /**
     * @param context
     * @return true if open is ok, false else.
     */
    private boolean openDatabase(final Context context, boolean warnIfExisting) {
        // Despite its name, this flag is the return value: it becomes true once a writable handle
        // was obtained.
        boolean readOnly = false;

        // A null device id makes the method return false without touching the current handles.
        if (context != null && Settings.getInstance().getDeviceId()!=null) {
            synchronized (lock) {
                // Any earlier handle and helper are closed before replacement. Close errors go to
                // Crashlytics and do not stop the reopen.
                if (dbHelper != null) {
                    if (database != null && database.isOpen()) {
                        try {
                            database.close();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                dbHelper = new DatabaseHelper(context);
                database = null;

                try {
                    database = dbHelper.getWritableDatabase();
                } catch (Exception e) {
                    // On a first failure, a fresh helper is built, closed and built again before a
                    // second attempt. An exception from that second getWritableDatabase propagates
                    // to the caller, where open catches it.
                    dbHelper = new DatabaseHelper(context);
                    dbHelper.close();
                    dbHelper = new DatabaseHelper(context);
                    Crashlytics.logException(new Exception("Fixing DB instance locked issue: "+ ExceptionHelper.getMessage(e)));
                    database = dbHelper.getWritableDatabase();
                }

                if (database != null) {
                    readOnly = true;
                    // Make writes faster by sacrificing some durability.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // API 11 and later use write-ahead logging. Older versions get
                        // synchronous=NORMAL through rawQuery instead, and any failure there is
                        // ignored.
                        database.enableWriteAheadLogging();
                    } else {
                        Cursor c = null;
                        try {
                            c = database.rawQuery("PRAGMA synchronous=NORMAL", null);
                        }
                        catch (Exception e) {
                            // oops, can't set synchronous mode, too bad
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                }
            }
        }

        return readOnly;
    }

    private boolean openUserDatabase(final Context context, boolean warnIfExisting) {
        boolean readOnly = false;

        if (context != null) {
            synchronized (lock) {
                if (userDBHelper != null) {
                    // openUser always passes true here, so finding a helper already present
                    // reports the current stack trace to Crashlytics. The same close-and-replace
                    // steps as openDatabase follow. Unlike openDatabase, there is no device id
                    // check.
                    if(warnIfExisting){
                        Crashlytics.logException(new Exception("DB instance already existing when it shouldn't be: "+ ExceptionHelper.buildStackTrace()));
                    }

                    if (userDatabase != null && userDatabase.isOpen()) {
                        try {
                            userDatabase.close();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    try {
                        userDBHelper.close();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                userDBHelper = new UserDatabaseHelper(context);
                userDatabase = null;

                try {
                    userDatabase = userDBHelper.getWritableDatabase();
                } catch (Exception e) {
                    userDBHelper = new UserDatabaseHelper(context);
                    userDBHelper.close();
                    userDBHelper = new UserDatabaseHelper(context);
                    Crashlytics.logException(new Exception("Fixing DB instance locked issue: "+ ExceptionHelper.getMessage(e)));
                    userDatabase = userDBHelper.getWritableDatabase();
                }

                if (userDatabase != null) {
                    readOnly = true;
                    // Make writes faster by sacrificing some durability.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        userDatabase.enableWriteAheadLogging();
                    } else {
                        Cursor c = null;
                        try {
                            c = userDatabase.rawQuery("PRAGMA synchronous=NORMAL", null);
                        }
                        catch (Exception e) {
                            // oops, can't set synchronous mode, too bad
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                }
            }
        }

        return readOnly;
    }

    /**
     * called when a SQLite transaction is started
     */
    public void beginTransaction() {
        // Does nothing when no device database is open. It pairs with transactionSuccessfull and
        // endTransaction; ending without marking success rolls the changes back.
        synchronized (lock) {
            if(database!=null) {
                database.beginTransactionNonExclusive();
            }
        }
    }

    /**
     * called when a SQLite transaction is closed
     */
    public void transactionSuccessfull() {
        synchronized (lock) {
            if (database != null) {
                // The inTransaction check makes a call without a matching begin a no-op instead of
                // an IllegalStateException from SQLiteDatabase.
                if (database.inTransaction()) {
                    database.setTransactionSuccessful();
                }
            }
        }
    }

    /**
     * called when a SQLite transaction is closed
     */
    public void endTransaction() {
        synchronized (lock) {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * called when a SQLite transaction is started
     */
    public void beginUserTransaction() {
        // Same begin, mark and end sequence as above, applied to the user database.
        synchronized (lock) {
            if(userDatabase!=null) {
                userDatabase.beginTransactionNonExclusive();
            }
        }
    }

    /**
     * called when a SQLite transaction is closed
     */
    public void transactionUserSuccessfull() {
        synchronized (lock) {
            if (userDatabase != null) {
                if (userDatabase.inTransaction()) {
                    userDatabase.setTransactionSuccessful();
                }
            }
        }
    }

    /**
     * called when a SQLite transaction is closed
     */
    public void endUserTransaction() {
        synchronized (lock) {
            if (userDatabase != null) {
                if (userDatabase.inTransaction()) {
                    userDatabase.endTransaction();
                }
            }
        }
    }

    /**
     * open db for DAO work
     *
     * @param context
     * @return true if success
     */
    public boolean open(final Context context) {
        boolean success = false;

        // Without a device id nothing is opened and false is returned. "db opened" is logged even
        // when the open failed.
        if ( Settings.getInstance().getDeviceId()!=null ) {
            try {
                success = openDatabase(context, true);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Exception opening SQLiteDatabase: " + e.getClass());
                Crashlytics.logException(e);
            }
            ElvotiaLogger.log(Level.FINE, "db opened");
        }

        return success;
    }

    /**
     * open db for DAO work
     *
     * @param context
     * @return true if success
     */
    public boolean openUser(final Context context) {
        boolean success = false;

        try {
            // Exceptions here are only printed, not sent to Crashlytics. "db user opened" is
            // logged whatever the result.
            success = openUserDatabase(context, true);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception opening SQLiteDatabase: " + e.getClass());
            e.printStackTrace();
        }
        ElvotiaLogger.log(Level.FINE, "db user opened");

        return success;
    }

    /**
     * close db after DAO work
     */
    public void close() {
        synchronized(lock)
        {
            try {
                if (database != null) {
                    // A transaction still open is ended first, which rolls it back unless
                    // transactionSuccessfull marked it.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    database.close();
                    // Nulling the field makes getDB return null and turns the transaction calls
                    // into no-ops until the next open.
                    database = null;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            try {
                // Runs in its own try, so the helper is still closed when closing the database
                // failed.
                if (dbHelper != null) {
                    dbHelper.close();
                    dbHelper = null;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            Log.d("DB", "database closed");
        }
    }

    /**
     * close db after DAO work
     */
    public void closeUser() {
        synchronized(lock)
        {
            try {
                // Unlike close, a pending transaction on the user database is not ended before
                // closing.
                if (userDatabase != null) {
                    userDatabase.close();
                    userDatabase = null;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            try {
                if (userDBHelper != null) {
                    userDBHelper.close();
                    userDBHelper = null;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * export database to folder
     *
     * @param folder
     * @return true on success
     */
    public static boolean exportDatabase(Context context, String folder){
        // Copies "<deviceId>.db" and "User.db" from the app's database folder into folder, keeping
        // their names. For example, if the device file is missing and User.db copies fine, the
        // result is true; if the device copy throws and User.db copies fine, it is false. Callers
        // must reopen both databases afterwards.
        boolean exported = false;
        if(context != null && !TextUtils.isEmpty(folder)){
            getInstance().close();
            getInstance().closeUser();
            synchronized (lock) {
                String dbname = Settings.getInstance().getDeviceId() + ".db";
                File newDb = new File(folder + File.separator + dbname);
                File oldDb = context.getDatabasePath(dbname);
                boolean deviceFailed = false;
                if (oldDb.exists()) {
                    try {
                        copyDatabaseFile(oldDb, newDb);
                        exported = true;
                    } catch (IOException e) {
                        deviceFailed = true;
                        Crashlytics.logException(e);
                    }
                }
                // The result is false when either copy fails, and when neither file exists.
                dbname = "User.db";
                newDb = new File(folder + File.separator + dbname);
                oldDb = context.getDatabasePath(dbname);
                if (oldDb.exists()) {
                    try {
                        copyDatabaseFile(oldDb, newDb);
                        exported = !deviceFailed;
                    } catch (IOException e) {
                        exported = false;
                        Crashlytics.logException(e);
                    }
                }
            }
        }

        return exported;
    }

    private static void copyDatabaseFile(File from, File to) throws IOException {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out;
        // If the output cannot be opened, the input stream is closed before rethrowing. Otherwise
        // both streams go to FileHelper.copyFile.
        try {
            out = new FileOutputStream(to);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        FileHelper.copyFile(in, out);
    }

    /**
     * import database from folder
     *
     * @param folder
     * @return true on success
     */
    public static boolean importDatabase(Context context, String folder,  String dbId){
        // Copies "<dbId>.db" and then "User.db" from folder over the app databases of the same
        // names. The result reflects the last copy attempted. For example, a skipped device copy
        // followed by a good User.db copy gives true, and a failed User.db copy gives false.
        boolean imported = false;
        if(context != null && !TextUtils.isEmpty(folder)){
            // Both databases are closed before their files are replaced.
            getInstance().close();
            getInstance().closeUser();
            synchronized (lock) {

                String dbname = dbId + ".db";
                File oldDb = new File(folder + File.separator + dbname);
                File newDb = context.getDatabasePath(dbname);
                // An unreadable or missing source skips the device database. Otherwise the target
                // is deleted and recreated empty first, and any failure there is only printed.
                if (oldDb.canRead()) {
                    try {
                        newDb.delete();
                        newDb.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        FileHelper.copyFile(new FileInputStream(oldDb), new FileOutputStream(newDb));
                        imported = true;
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                }


                dbname = "User.db";
                oldDb = new File(folder + File.separator + dbname);
                newDb = context.getDatabasePath(dbname);
                File shm = context.getDatabasePath("User.db" + "-shm");
                File wal = context.getDatabasePath("User.db" + "-wal");
                // The -shm and -wal files are removed so SQLite cannot apply an old write-ahead
                // log to the replaced User.db.
                shm.delete();
                wal.delete();

                // User.db is copied only when a User.db already exists in the app's database
                // folder.
                if (newDb.exists()) {
                    try {
                        FileHelper.copyFile(new FileInputStream(oldDb), new FileOutputStream(newDb));
                        imported = true;
                    } catch (IOException e) {
                        imported = false;
                        Crashlytics.logException(e);
                    }
                }

            }
        }

        return imported;
    }

    /**
     * close and delete the user's form database
     */
    public void destroyDb(Context c, LocalUser user){
        // Closes only the device database. Context.deleteDatabase then removes "<dbId>.db"
        // together with its journal files.
        close();
        c.deleteDatabase(user.getDbId()+".db");
    }

    /**
     * Returns null until openUser succeeds and after closeUser, so callers must check the result.
     */
    public SQLiteDatabase getUserDB(){
        return userDatabase;
    }

    /**
     * Returns null until open succeeds and after close.
     */
    public SQLiteDatabase getDB(){
        return database;
    }
}
