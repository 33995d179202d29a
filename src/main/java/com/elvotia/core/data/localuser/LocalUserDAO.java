/*
 * Persists LocalUser rows in the local_user table of the database returned by
 * application.getUserDb(). One shared instance gives BaseDAO, which it extends, the database,
 * table name and the two mappings: values turns a LocalUser into columns and fromCursor turns a
 * row back into one. CREATE_SQL builds the current table, while each ALTER constant adds one
 * column to an existing table and ALTER_UNSECURE_OLD_USER clears the secure flag on every row. Two
 * queries find one user by email, platform, vertical and app, or list every secured user that has
 * an app id.
 */
package com.elvotia.core.data.localuser;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.air.api.models.DAAUser;
import com.elvotia.air.api.models.DAAUserData;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public final class LocalUserDAO extends BaseDAO<LocalUser> {

    public static final String TABLE_NAME = "local_user";
    public static final String EMAIL = "email";

    /**
     * Lists every column that values writes and fromCursor reads. A new field needs a column here,
     * a matching ALTER constant and entries in both mappings.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "elvotia_id INTEGER, " +
            "email TEXT, " +
            "first_name TEXT, " +
            "last_name TEXT, " +
            "platform_url TEXT, " +
            "vertical_metier TEXT, " +
            "app_id INTEGER, " +
            "custom_app TEXT, " +
            "refresh_token TEXT, " +
            "timestamp_context INTEGER DEFAULT 0, " +
            "timestamp_structure INTEGER DEFAULT 0, " +
            "timestamp_task INTEGER DEFAULT 0, " +
            "db_id TEXT, " +
            "salt TEXT, " +
            "is_secure INTEGER(1) DEFAULT 0" +
            ");";

    /**
     * Each statement is built by createAlter from the table name and one column definition, and
     * each definition repeats the type and default given in CREATE_SQL.
     */
    public static final String ALTER_ADD_VM = createAlter(TABLE_NAME, "vertical_metier TEXT");
    public static final String ALTER_SECURE = createAlter(TABLE_NAME, "is_secure INTEGER(1) DEFAULT 0");
    public static final String ALTER_TIMESTAMP_STRUCTURE = createAlter(TABLE_NAME, "timestamp_structure INTEGER DEFAULT 0");
    public static final String ALTER_TIMESTAMP_TASK = createAlter(TABLE_NAME, "timestamp_task INTEGER DEFAULT 0");
    public static final String ALTER_TIMESTAMP_CONTEXT = createAlter(TABLE_NAME, "timestamp_context INTEGER DEFAULT 0");
    public static final String ALTER_SALT = createAlter(TABLE_NAME, "salt TEXT");
    public static final String ALTER_APP_ID = createAlter(TABLE_NAME, "app_id INTEGER");
    public static final String ALTER_CUSTOM_APP = createAlter(TABLE_NAME, "custom_app TEXT");
    public static final String ALTER_REFRESH_TOKEN = createAlter(TABLE_NAME, "refresh_token TEXT");
    /**
     * This statement has no WHERE clause, so it sets is_secure to 0 on every row in the table.
     */
    public static final String ALTER_UNSECURE_OLD_USER = "UPDATE " + TABLE_NAME + " SET is_secure = 0";

    /**
     * Created eagerly when the class loads, and the private constructor leaves getInstance as the
     * only way to obtain it.
     */
    private static final LocalUserDAO instance = new LocalUserDAO();

    private LocalUserDAO() {

    }

    public static LocalUserDAO getInstance() {
        return instance;
    }

    /**
     * Copies only the id, email and names from the API user, takes the platform URL from the
     * current Settings and forces secure to false. The vertical, app id, token, salt and db id
     * stay null, the timestamps stay 0, and no row id is set.
     */
    public LocalUser fromDAAUser(DAAUserData daaUserData) {
        DAAUser daaUser = daaUserData.getUser();

        LocalUser localUser = new LocalUser();
        localUser.setElvotiaId(daaUser.getId());
        localUser.setEmail(daaUser.getEmail());
        localUser.setFirstName(daaUser.getFirstName());
        localUser.setLastName(daaUser.getLastName());
        localUser.setPlatformUrl(Settings.getInstance().getPlatformURL());
        localUser.setSecure(false);

        return localUser;
    }

    @Override
    protected SQLiteDatabase getDb() {
        return application.getUserDb();
    }

    /**
     * appId must be non-null because toString is called on it. All four values must match exactly,
     * and they are passed as bound arguments, not inserted into the SQL text.
     */
    public LocalUser getLocalUser(String email, String platformUrl, String verticalMetier, Long appId) {
        final String[] args = {
                email,
                platformUrl,
                verticalMetier,
                appId.toString()
        };
        final Cursor cursor = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + EMAIL + " = ? AND platform_url = ? AND vertical_metier = ? AND app_id = ?", args);
        LocalUser localUser = null;

        // Returns null when no row matches. When several rows match, only the first row the query
        // yields is mapped.
        if (cursor.moveToFirst()) {
            localUser = fromCursor(cursor);
        }

        cursor.close();

        return localUser;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public List<LocalUser> getSecuredUsers() {
        // Selects rows with is_secure = 1 and a non-null app_id. The list is presized to the row
        // count and comes back empty when no row matches.
        final Cursor cursor = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE is_secure = 1 AND app_id NOT NULL", null);
        final List<LocalUser> localUsers = new ArrayList<>(cursor.getCount());
        LocalUser localUser;

        if (cursor.moveToFirst()) {
            do {
                localUser = fromCursor(cursor);
                localUsers.add(localUser);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return localUsers;
    }

    @Override
    public ContentValues values(LocalUser localUser) {
        final ContentValues values = new ContentValues();

        // The id is included as well. If it is null, inserting these values into the INTEGER
        // PRIMARY KEY column lets SQLite assign the next key.
        values.put(ID, localUser.getId());
        values.put(EMAIL, localUser.getEmail());
        values.put("first_name", localUser.getFirstName());
        values.put("last_name", localUser.getLastName());
        values.put("salt", localUser.getSalt());
        values.put("elvotia_id", localUser.getElvotiaId());
        values.put("app_id", localUser.getAppId());
        values.put("custom_app", localUser.getCustomApp());
        values.put("refresh_token", localUser.getRefreshToken());
        values.put("db_id", localUser.getDbId());
        values.put("platform_url", localUser.getPlatformUrl());
        values.put("vertical_metier", localUser.getVerticalMetier());
        // A Boolean is stored as 1 or 0, which is the form getSecuredUsers tests with is_secure =
        // 1.
        values.put("is_secure", localUser.isSecure());
        values.put("timestamp_context", localUser.getTimestampContext());
        values.put("timestamp_task", localUser.getTimestampTask());
        values.put("timestamp_structure", localUser.getTimestampStructure());

        return values;
    }

    /**
     * Reads columns by name from the cursor's current row without moving it. NULL columns become
     * null fields, except for the three timestamps, which become 0.
     */
    @Override
    public LocalUser fromCursor(Cursor cursor) {
        final LocalUser localUser = new LocalUser();

        localUser.setId(CursorUtils.extractLongOrNull(cursor, ID));
        localUser.setEmail(CursorUtils.extractStringOrNull(cursor, EMAIL));
        localUser.setFirstName(CursorUtils.extractStringOrNull(cursor, "first_name"));
        localUser.setLastName(CursorUtils.extractStringOrNull(cursor, "last_name"));
        localUser.setSalt(CursorUtils.extractStringOrNull(cursor, "salt"));
        localUser.setElvotiaId(CursorUtils.extractLongOrNull(cursor, "elvotia_id"));
        localUser.setAppId(CursorUtils.extractLongOrNull(cursor, "app_id"));
        localUser.setDbId(CursorUtils.extractStringOrNull(cursor, "db_id"));
        localUser.setCustomApp(CursorUtils.extractStringOrNull(cursor, "custom_app"));
        localUser.setRefreshToken(CursorUtils.extractStringOrNull(cursor, "refresh_token"));
        localUser.setPlatformUrl(CursorUtils.extractStringOrNull(cursor, "platform_url"));
        localUser.setVerticalMetier(CursorUtils.extractStringOrNull(cursor, "vertical_metier"));
        localUser.setSecure(CursorUtils.extractBoolean(cursor, "is_secure"));
        // Calls extractLongOrNull twice, once to test for NULL and once to read the value. The
        // test is needed because the setter takes a primitive long, and unboxing a null would
        // throw.
        localUser.setTimestampContext(CursorUtils.extractLongOrNull(cursor, "timestamp_context") == null ? 0 : CursorUtils.extractLongOrNull(cursor, "timestamp_context"));
        localUser.setTimestampTask(CursorUtils.extractLongOrNull(cursor, "timestamp_task") == null ? 0 : CursorUtils.extractLongOrNull(cursor, "timestamp_task"));
        localUser.setTimestampStructure(CursorUtils.extractLongOrNull(cursor, "timestamp_structure") == null ? 0 : CursorUtils.extractLongOrNull(cursor, "timestamp_structure"));

        return localUser;
    }

}
