/*
 * Keeps two SQLite databases for the whole process: the per-device database named after the device
 * id in Settings, and User.db, each opened through its own helper with write-ahead logging. Every
 * open, close and transaction call takes one static lock, which export and import also hold while
 * they copy files. Callers open first, use getDB or getUserDB, and wrap writes in begin,
 * successful and end calls. The getters return null whenever the matching database is closed, and
 * import leaves both closed.
 */
package com.elvotia.core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PictbaseDB {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PictbaseDB instance = new PictbaseDB();
    /**
     * Static and shared by both databases, so an open, close or transaction call on one waits for
     * any such call on the other.
     */
    private final static Object lock = new Object();
    private SQLiteDatabase db = null;
    private SQLiteDatabase userDb = null;
    private DatabaseHelper helper = null;
    private UserDatabaseHelper userHelper = null;

    private PictbaseDB() {}

    public static PictbaseDB getInstance() {
        return instance;
    }

    /**
     * Closes any previous device helper and its database, then opens a fresh writable one. Returns
     * false without touching state when ctx is null or no device id is set. If the first
     * getWritableDatabase throws, it retries once with a new helper. An exception from the retry
     * leaves db null and propagates to the caller.
     */
    private boolean openDatabase(Context ctx) {
        if (ctx == null || Settings.getInstance().getDeviceId() == null) {
            return false;
        }
        synchronized (lock) {
            // Errors while closing the old handles are only logged, so a stale handle never stops
            // the reopen.
            if (helper != null) {
                if (db != null && db.isOpen()) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                try {
                    helper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            helper = new DatabaseHelper(ctx);
            // Cleared before opening, so a failed open cannot leave the old, closed handle visible
            // through getDB.
            db = null;

            try {
                db = helper.getWritableDatabase();
            } catch (Exception e) {
                helper = new DatabaseHelper(ctx);

                helper.close();
                helper = new DatabaseHelper(ctx);
                Timber.e(e, "Fixing DB instance locked issue");
                db = helper.getWritableDatabase();
            }

            if (db != null) {
                // WAL lets readers keep working alongside the non-exclusive transactions started
                // by beginTransaction.
                db.enableWriteAheadLogging();
                return true;
            }
        }

        return false;
    }

    /**
     * Same sequence as openDatabase, but for User.db, and it needs no device id. isFirstTry only
     * controls whether a leftover helper is logged as an error. openUser always passes true, so
     * closeUser should run before a reopen to avoid that log.
     */
    private boolean openUserDatabase(Context ctx, boolean isFirstTry) {
        if (ctx == null) {
            return false;
        }

        synchronized (lock) {
           if (userHelper != null) {
                if (isFirstTry) {
                    Timber.e("DB instance already exists when it should not");
                }

                if(userDb != null && userDb.isOpen()) {
                    try {
                        userDb.close();
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                try {
                    userHelper.close();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            userHelper = new UserDatabaseHelper(ctx);
            userDb = null;

            try {
                userDb = userHelper.getWritableDatabase();
            } catch (Exception e) {
                Timber.e(e, "Fixing DB instance locked issue");
                userHelper = new UserDatabaseHelper(ctx);
                userHelper.close();
                userHelper = new UserDatabaseHelper(ctx);
                userDb = userHelper.getWritableDatabase();
            }
            if (userDb != null) {
                userDb.enableWriteAheadLogging();
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the device database, User.db and ElvotiaAirEvents.db into path under the same file
     * names. Databases that do not exist are skipped. The result is false when any copy fails, and
     * when none exist.
     */
    public static boolean exportDatabase(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        // The device database and User.db are closed before copying, and neither is reopened here,
        // so callers must call open and openUser again afterwards.
        getInstance().close();

        PictbaseDB pictbaseDB = getInstance();
        synchronized (lock) {
            try {
                if (pictbaseDB.userDb != null) {
                    pictbaseDB.userDb.close();
                    pictbaseDB.userDb = null;
                }
            } catch (Exception e) {
                Timber.e(e);
            }

            try {
                if (pictbaseDB.userHelper != null) {
                    pictbaseDB.userHelper.close();
                    pictbaseDB.userHelper = null;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // The events store is closed for the copy and initialised again after the loop.
        ElvotiaAirEvents.INSTANCE.close();

        boolean success = false;
        boolean failed = false;
        synchronized (lock) {
            List<String> dbFiles = new ArrayList<>();

            dbFiles.add(Settings.getInstance().getDeviceId() + ".db");
            dbFiles.add("User.db");
            dbFiles.add("ElvotiaAirEvents.db");

            for (String whateverDbFile : dbFiles) {
                File backupDB = new File(path + File.separator + whateverDbFile);
                File currentDB = context.getDatabasePath(whateverDbFile);
                if (currentDB.exists()) {
                    FileInputStream input = null;

                    try {
                        input = new FileInputStream(currentDB);
                        FileHelper.copyFile(input, new FileOutputStream(backupDB));
                        // success records that at least one copy worked and failed records that
                        // one threw. A single failure therefore makes the result false even when
                        // other files were copied. Example: if only User.db exists and it copies,
                        // success is true and failed is false, so true is returned.
                        success = true;
                    } catch (IOException e) {
                        Timber.e(e);
                        failed = true;
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                Timber.e(e);
                            }
                        }
                    }
                }
            }
        }

        ElvotiaAirEvents.INSTANCE.init(context);

        return success && !failed;
    }

    /**
     * Replaces the device database named by selectedDeviceId and User.db with the copies found in
     * path, after closing both. Returns false for a null context or an empty path. Neither
     * database is reopened, so getDB and getUserDB return null until open and openUser are called.
     */
    public static boolean importDatabase(Context context, String path, String selectedDeviceId) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        getInstance().close();
        getInstance().closeUser();

        synchronized (lock) {
            boolean success = false;

            File backupDB = new File(path + File.separator + selectedDeviceId + ".db");
            File currentDB = context.getDatabasePath(selectedDeviceId + ".db");

            try {
                // When the backup is readable, the target is emptied before the copy. If the copy then
                // fails, an empty file is left behind and success stays false, unless the User.db
                // copy below succeeds and sets it to true.
                if (backupDB.canRead()) {
                    currentDB.delete();
                    currentDB.createNewFile();
                }
            } catch (IOException e) {
                Timber.e(e);
            }

            try {
                // A missing backup makes FileInputStream throw FileNotFoundException, an
                // IOException, so success stays false for this step.
                FileHelper.copyFile(new FileInputStream(backupDB), new FileOutputStream(currentDB));
                success = true;
            } catch (IOException e) {
                Timber.e(e);
            }

            backupDB = new File(path + File.separator + "User.db");
            currentDB = context.getDatabasePath("User.db");

            // The side files are removed so that stale write-ahead log pages from the old User.db
            // are not applied to the copied file when it is next opened.
            File shm = context.getDatabasePath("User.db-shm");
            File wal = context.getDatabasePath("User.db-wal");

            shm.delete();
            wal.delete();

            // User.db is overwritten only when it already exists locally. Its outcome replaces
            // that of the device copy either way. Example: the device copy fails and the User.db
            // copy works, so the result is true.
            if (currentDB.exists()) {
                try {
                    FileHelper.copyFile(new FileInputStream(backupDB), new FileOutputStream(currentDB));
                    success = true;
                } catch (IOException e) {
                    Timber.e(e);
                    success = false;
                }
            }

            return success;
        }
    }

    /**
     * Returns false when no device id is set or the open fails. Any exception, including one from
     * openDatabase's retry, is logged instead of thrown.
     */
    public boolean open(final Context context) {
        //Retour d'erreur immédiat
        boolean isOpened = false;
        if (TextUtils.isEmpty(Settings.getInstance().getDeviceId())) {
            return isOpened;
        }
        try {
            isOpened = openDatabase(context);
        } catch (Exception e) {
            Timber.e(e, "Exception while open");
        }

        return isOpened;
    }

    /**
     * Like open, but for User.db, which needs no device id. Exceptions are logged and reported as
     * false.
     */
    public boolean openUser(final Context context) {
        boolean isOpened = false;
        try {
            isOpened = openUserDatabase(context, true);
        } catch (Exception e) {
            Timber.e(e, "Exception while openUser");
        }

        return isOpened;

    }

    /**
     * A device transaction that is still open is ended first, which rolls it back unless
     * transactionSuccessfull was called before. Each step logs its own error, so the helper is
     * still closed when closing the database throws. A field is cleared only when its close call
     * did not throw.
     */
    public void close() {
        synchronized (lock) {
            try {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                    db = null;
                }
            } catch (Exception e) {
                Timber.e(e);
            }

            try {
                if (helper != null) {
                    helper.close();
                    helper = null;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Closes only the device database handle. It then deletes, through Context.deleteDatabase, the
     * file named after the local user's db id, together with that file's journal files.
     */
    public void destroyDb(Context context, LocalUser localUser) {
        close();
        context.deleteDatabase(localUser.getDbId() + ".db");
    }

    /**
     * Writes follow the usual SQLite pattern: begin, call transactionSuccessfull after the work,
     * then endTransaction. Ending without the mark rolls back. Each call does nothing while the
     * database is closed.
     */
    public void beginTransaction() {
        synchronized (lock) {
            if (db != null) {
                db.beginTransactionNonExclusive();
            }
        }
    }

    public void endTransaction() {
        synchronized (lock) {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Same begin, mark and end pattern for User.db, under the same lock.
     */
    public void beginUserTransaction() {
        synchronized (lock) {
            if (userDb != null) {
                userDb.beginTransactionNonExclusive();
            }
        }
    }

    public void endUserTransaction() {
        synchronized (lock) {
            if (userDb != null && userDb.inTransaction()) {
                userDb.endTransaction();
            }
        }
    }

    public void transactionUserSuccessfull() {
        synchronized (lock) {
            if (userDb != null && userDb.inTransaction()) {
                userDb.setTransactionSuccessful();
            }
        }
    }

    public void transactionSuccessfull() {
        synchronized (lock) {
            if (db != null && db.inTransaction()) {
                db.setTransactionSuccessful();
            }
        }
    }

    /**
     * Read without the lock. The result is null before a successful open and after close, and a
     * handle a caller still holds becomes unusable once another thread closes it.
     */
    public SQLiteDatabase getDB() {
        return db;
    }

    public SQLiteDatabase getUserDB() {
        return userDb;
    }

    /**
     * Closes User.db and drops its helper, so the next openUser starts afresh without reporting a
     * leftover instance.
     */
    public void closeUser() {
        synchronized (lock) {
            if (userDb != null) {
                userDb.close();
                userDb = null;
            }
            if (userHelper != null) {
                userHelper.close();
                userHelper = null;
            }
        }
    }
}
