/*
 * Converts banner rows of the user database to Banner objects and back, and builds a Banner from
 * the DAACustomAppBanner API model. One shared instance comes from getInstance. The API conversion
 * leaves the id and app id unset, while findByValues looks a banner up only by app_id. The caller
 * therefore has to assign the app id before a lookup, and that lookup finds at most one banner per
 * app.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.air.api.models.DAACustomAppBanner;
import com.elvotia.core.customisation.model.Banner;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class BannerDAO extends BaseDAO<Banner> {

    public static final String TABLE_NAME = "banner";
    public static final String APP_ID = "app_id";
    public static final String HEIGHT = "height";
    public static final String ASPECT = "aspect";
    public static final String POSITION = "position";
    /**
     * active defaults to 1. height is declared INTEGER(1), but SQLite ignores the size in a type
     * name, so any integer fits.
     */
    public static final String CREATE_SQL = "CREATE TABLE banner (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, image TEXT, active INTEGER(1) default 1, color TEXT, position TEXT, height INTEGER(1), aspect TEXT);";
    private static final BannerDAO instance = new BannerDAO();

    private BannerDAO() {
    }

    public static BannerDAO getInstance() {
        return instance;
    }

    public Banner fromDAACustomAppBanner(DAACustomAppBanner daaCustomAppBanner) {
        Banner banner = new Banner();
        // Only display fields are copied; the local _id and app_id remain unset.
        banner.setActive(daaCustomAppBanner.getActive());
        banner.setImage(daaCustomAppBanner.getImage());
        banner.setColor(daaCustomAppBanner.getColor());
        banner.setPosition(daaCustomAppBanner.getPosition());
        banner.setHeight(daaCustomAppBanner.getHeight());
        banner.setAspect(daaCustomAppBanner.getAspect());

        return banner;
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
    public ContentValues values(Banner value) {
        ContentValues values = new ContentValues();
        values.put("_id", value.getId());
        values.put(APP_ID, value.getAppId());
        // The boolean is written as 1 or 0 to match the INTEGER(1) column and its default.
        values.put("active", value.isActive() ? 1 : 0);
        values.put("image", value.getImage());
        values.put("color", value.getColor());
        values.put("position", value.getPosition());
        values.put("height", value.getHeight());
        values.put("aspect", value.getAspect());
        return values;
    }

    @Override
    public Banner fromCursor(Cursor cursor) {
        Banner res = new Banner();
        res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        res.setAppId(CursorUtils.extractLongOrNull(cursor, APP_ID));
        res.setActive(CursorUtils.extractBoolean(cursor, "active"));
        res.setImage(CursorUtils.extractStringOrNull(cursor, "image"));
        res.setColor(CursorUtils.extractStringOrNull(cursor, "color"));
        res.setPosition(CursorUtils.extractStringOrNull(cursor, "position"));
        res.setHeight(CursorUtils.extractIntegerOrNull(cursor, "height"));
        res.setAspect(CursorUtils.extractStringOrNull(cursor, "aspect"));
        return res;
    }

    @Override
    public Banner findByValues(Banner banner) {
        // Matches on app_id alone, so if an app has two banners, the first row the cursor returns
        // wins. getAppId() must be non-null, or toString throws.
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + getTableName() + " WHERE " + APP_ID + " = ?",
                new String[]{
                        banner.getAppId().toString()
                });
        Banner res = null;
        if (cursor.moveToFirst()) {
            res = fromCursor(cursor);
        }
        cursor.close();
        return res;
    }
}
