/*
 * Maps splash rows to Splash objects and back; each row holds one splash image with a colour,
 * aspect and active flag per app. It also builds a Splash from the DAACustomAppSplash API model.
 * That conversion leaves _id and app_id unset, while findByValues finds the stored splash by
 * app_id alone. Callers therefore set the app id first, and a lookup returns the first row for
 * that app.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.air.api.models.DAACustomAppSplash;
import com.elvotia.core.customisation.model.Splash;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class SplashDAO extends BaseDAO<Splash> {

    public static final String TABLE_NAME = "splash";
    public static final String APP_ID = "app_id";
    public static final String IMAGE = "image";
    public static final String ACTIVE = "active";
    public static final String ASPECT = "aspect";
    /**
     * active defaults to 1; color and aspect are free text with no constraint.
     */
    public static final String CREATE_SQL = "CREATE TABLE splash (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, image TEXT, active INTEGER(1) default 1, color TEXT, aspect TEXT);";
    private static final SplashDAO instance = new SplashDAO();

    private SplashDAO() {
    }

    public static SplashDAO getInstance() {
        return instance;
    }

    public Splash fromDAACustomAppSplash(DAACustomAppSplash daaCustomAppSplash) {
        Splash splash = new Splash();
        splash.setImage(daaCustomAppSplash.getImage());
        // The flag is stored as 1 or 0 by values and read back as a boolean by fromCursor.
        splash.setActive(daaCustomAppSplash.getActive());
        splash.setColor(daaCustomAppSplash.getColor());
        splash.setAspect(daaCustomAppSplash.getAspect());
        return splash;
    }

    @Override
    protected SQLiteDatabase getDb() {
        return application.getUserDb();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(Splash value) {
        ContentValues values = new ContentValues();
        values.put("_id", value.getId());
        values.put(APP_ID, value.getAppId());
        values.put("color", value.getColor());
        values.put(IMAGE, value.getImage());
        values.put(ACTIVE, value.isActive() ? 1 : 0);
        values.put(ASPECT, value.getAspect());
        return values;
    }

    @Override
    public Splash fromCursor(Cursor cursor) {
        Splash res = new Splash();
        res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        res.setImage(CursorUtils.extractStringOrNull(cursor, IMAGE));
        res.setColor(CursorUtils.extractStringOrNull(cursor, "color"));
        res.setAppId(CursorUtils.extractLongOrNull(cursor, APP_ID));
        res.setActive(CursorUtils.extractBoolean(cursor, ACTIVE));
        res.setAspect(CursorUtils.extractStringOrNull(cursor, ASPECT));
        return res;
    }

    @Override
    public Splash findByValues(Splash splash) {
        // getAppId() must be non-null, or toString throws a NullPointerException.
        Cursor cursor = getDb().rawQuery("select * from " + getTableName() + " where " + APP_ID + " = ?",
                new String[]{ splash.getAppId().toString() });
        Splash res = null;

        if (cursor.moveToFirst()) {
            res = fromCursor(cursor);
        }

        cursor.close();

        return res;
    }
}
