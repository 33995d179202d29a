/*
 * Stores the accounts known on the device in the local_user table. Each account is identified by
 * email, platform URL, vertical_metier and app id, and carries a salt, a secure flag and three
 * sync timestamps. getDb is overridden, so inherited and local operations all run against the
 * application's user database. fromCursor and values are the column mappings, and lookups turn the
 * first or every matching row into LocalUser objects, closing cursors in finally blocks.
 * createOrUpdate chooses insert or update by checking whether the row id already exists.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.model.LocalUser;
import elvotia.com.core.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalUserDAO extends BaseDAO<LocalUser> {

    /**
     * Column names shared by the schema, the ALTER statements and the queries, so changing one
     * here changes all of its uses together.
     */
    public static final String TABLE_NAME = "local_user";
    public static final String EMAIL = "email";
    public static final String FIRST_NAME = "first_name";
    public static final String PLATFORM_URL = "platform_url";
    public static final String TIMESTAMP_CONTEXT = "timestamp_context";
    public static final String TIMESTAMP_TASK = "timestamp_task";
    public static final String TIMESTAMP_STRUCTURE = "timestamp_structure";
    public static final String APP_ID = "app_id";
    public static final String DB_ID = "db_id";
    public static final String VERTICAL_METIER = "vertical_metier";
    public static final String IS_SECURE = "is_secure";

    /**
     * Schema for new databases; the ALTER_* statements add the later columns to older tables, so
     * both must be kept in step. The three timestamp columns and is_secure all default to 0.
     */
    public static final String CREATE_SQL = "create table " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "elvotia_id INTEGER, timestamp_context INTEGER DEFAULT 0, timestamp_structure INTEGER DEFAULT 0, timestamp_task INTEGER DEFAULT 0, salt TEXT, " +
            " TEXT, email TEXT, first_name TEXT, vertical_metier TEXT, last_name TEXT, company_title TEXT, " +
            "platform_url TEXT, is_active INTEGER(1), " + APP_ID + " INTEGER, " + IS_SECURE + " INTEGER(1) DEFAULT 0, " + DB_ID +" TEXT);";
    public static final String ALTER_ADD_VM = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VERTICAL_METIER + " TEXT";

    public static final String ALTER_SECURE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IS_SECURE + " INTEGER(1) DEFAULT 0";

    /**
     * Not a schema change: it sets is_secure to 0 on every existing row, so accounts stored before
     * the column existed all count as not secure.
     */
    public static final String ALTER_UNSECURE_OLD_USER = "UPDATE " + TABLE_NAME + " SET " + IS_SECURE + " = 0";

    public static final String ALTER_SALT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN salt TEXT";
    public static final String ALTER_APP_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + APP_ID + " INTEGER";

    public static final String ALTER_TIMESTAMP_CONTEXT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TIMESTAMP_CONTEXT + " INTEGER DEFAULT 0";
    public static final String ALTER_TIMESTAMP_TASK = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TIMESTAMP_TASK + " INTEGER DEFAULT 0";
    public static final String ALTER_TIMESTAMP_STRUCTURE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TIMESTAMP_STRUCTURE + " INTEGER DEFAULT 0";

    /**
     * Eagerly built singleton behind a private constructor.
     */
    private static final LocalUserDAO instance = new LocalUserDAO();

    private LocalUserDAO() {
    }

    public static LocalUserDAO getInstance() {
        return instance;
    }

    @Override
    public LocalUser fromCursor(Cursor cursor) {
        LocalUser localUser = new LocalUser();
        localUser.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        localUser.setEmail(CursorUtils.extractStringOrNull(cursor, EMAIL));
        localUser.setFirstName(CursorUtils.extractStringOrNull(cursor, FIRST_NAME));
        localUser.setLastName(CursorUtils.extractStringOrNull(cursor, "last_name"));
        localUser.setIsActive(CursorUtils.extractBoolean(cursor, "is_active"));
        localUser.setSalt(CursorUtils.extractStringOrNull(cursor, "salt"));
        localUser.setElvotiaId(CursorUtils.extractLongOrNull(cursor, "elvotia_id"));
        localUser.setAppId(CursorUtils.extractLongOrNull(cursor, LocalUserDAO.APP_ID));
        localUser.setDbId(CursorUtils.extractStringOrNull(cursor, DB_ID));
        localUser.setCompanyTitle(CursorUtils.extractStringOrNull(cursor, "company_title"));
        localUser.setPlatformUrl(CursorUtils.extractStringOrNull(cursor, PLATFORM_URL));
        localUser.setVeticalMetier(CursorUtils.extractStringOrNull(cursor, VERTICAL_METIER));
        localUser.setIs_secure(CursorUtils.extractBoolean(cursor, IS_SECURE));
        // Each timestamp falls back to 0 when extractLongOrNull gives null, matching the column
        // default. Callers therefore always get a number. Each value is read twice, once for the
        // null check and once for the value.
        localUser.setTimestampContext(CursorUtils.extractLongOrNull(cursor, TIMESTAMP_CONTEXT) == null ? 0 : CursorUtils.extractLongOrNull(cursor, TIMESTAMP_CONTEXT));
        localUser.setTimestampTask(CursorUtils.extractLongOrNull(cursor, TIMESTAMP_TASK) == null ? 0 : CursorUtils.extractLongOrNull(cursor, TIMESTAMP_TASK));
        localUser.setTimestampStructure(CursorUtils.extractLongOrNull(cursor, TIMESTAMP_STRUCTURE) == null ? 0 : CursorUtils.extractLongOrNull(cursor, TIMESTAMP_STRUCTURE));
        return localUser;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(LocalUser localUser) {
        ContentValues values = new ContentValues();
        values.put("_id", localUser.getId());
        values.put(EMAIL, localUser.getEmail());
        values.put(FIRST_NAME, localUser.getFirstName());
        values.put("last_name", localUser.getLastName());
        // The two flags are put as Boolean values, unlike the explicit 1 : 0 conversions used by
        // the other DAOs here.
        values.put("is_active", localUser.isActive());
        values.put("salt", localUser.getSalt());
        values.put("elvotia_id", localUser.getElvotiaId());
        values.put(LocalUserDAO.APP_ID, localUser.getAppId());
        values.put(DB_ID, localUser.getDbId());
        values.put("company_title", localUser.getCompanyTitle());
        values.put(PLATFORM_URL, localUser.getPlatformUrl());
        values.put(VERTICAL_METIER, localUser.getVeticalMetier());
        values.put(IS_SECURE, localUser.is_secure());
        values.put(TIMESTAMP_CONTEXT, localUser.getTimestampContext());
        values.put(TIMESTAMP_TASK, localUser.getTimestampTask());
        values.put(TIMESTAMP_STRUCTURE, localUser.getTimestampStructure());
        return values;
    }

    /**
     * Returns every stored account, or an empty list when the table is empty. The finally block
     * closes the cursor even if mapping a row throws.
     */
    public List<LocalUser> getLocalUsers() {
        List<LocalUser> localUsers = new ArrayList<>();
        Cursor mCursor = null;
        try {
            mCursor = getDb().rawQuery("select * from " + LocalUserDAO.TABLE_NAME, null);
            if (mCursor.moveToFirst()) {
                do {
                    localUsers.add(fromCursor(mCursor));
                } while (mCursor.moveToNext());
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return localUsers;
    }

    /**
     * Selects accounts flagged secure for one platform URL that also have an app id; rows with a
     * NULL app_id are filtered out in SQL.
     */
    public List<LocalUser> getSecuredUsers(String platform) {
        List<LocalUser> localUsers = new ArrayList<>();
        Cursor mCursor = null;
        try {
            mCursor = getDb().rawQuery("select * from " + LocalUserDAO.TABLE_NAME + " where " + IS_SECURE + " = 1" +
                    " and " + LocalUserDAO.PLATFORM_URL + " = ? and " + APP_ID + " not null", new String[]{String.valueOf(platform)});
            if (mCursor.moveToFirst()) {
                do {
                    localUsers.add(fromCursor(mCursor));
                } while (mCursor.moveToNext());
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return localUsers;
    }

    /**
     * Matches all four identifying columns exactly. appId is turned into text with toString, so it
     * must be non-null before the query runs. Only the first matching row is mapped; the result is
     * null when nothing matches.
     */
    public LocalUser getLocalUser(String email, String platformURL, String vm, Long appId) {
        Cursor mCursor = null;
        LocalUser localUser = null;
        try {
            mCursor = getDb().rawQuery("select * from " + TABLE_NAME + " where " + EMAIL + "=? and " + PLATFORM_URL + "=? and " + VERTICAL_METIER + "=? and " + APP_ID + "=?", new String[]{email, platformURL, vm, appId.toString()});
            if (mCursor.moveToFirst()) {
                localUser = fromCursor(mCursor);
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return localUser;
    }

    /**
     * Because of this override, the inherited create, update and delete, as well as every query in
     * this class, run against the user database.
     */
    @Override
    protected SQLiteDatabase getDb() {
        return application.getUserDb();
    }

    /**
     * Chooses between insert and update with a lookup on the row id through exists. An account
     * whose id is not yet stored is inserted under that id, since values includes _id.
     */
    @Override
    public void createOrUpdate(LocalUser localUser) throws DAOException {
        if (exists(localUser.getId())) {
            update(localUser);
        } else {
            create(localUser);
        }
    }

    @Override
    public boolean exists(Long localUserId) throws DAOException {
        Cursor mCursor = null;
        try {
            mCursor = getDb().rawQuery("select _id from " + getTableName() + " where _id = ?", idArgs(localUserId));
            return mCursor.moveToFirst();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * Same lookup as the four-argument form, but without the app_id condition. When several app
     * ids share the same email, platform and vertical metier, the first row the cursor returns is
     * used.
     */
    public LocalUser getLocalUser(String email, String platform, String shortName) {
        Cursor mCursor = null;
        LocalUser localUser = null;
        try {
            mCursor = getDb().rawQuery("select * from " + TABLE_NAME + " where " + EMAIL + "=? and " + PLATFORM_URL + "=? and " + VERTICAL_METIER + "=?", new String[]{email, platform, shortName});
            if (mCursor.moveToFirst()) {
                localUser = fromCursor(mCursor);
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return localUser;
    }
}
