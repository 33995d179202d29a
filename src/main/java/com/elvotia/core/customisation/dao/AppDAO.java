/*
 * Maps rows of the user database's app table to App objects and back, and builds an App from the
 * DAACustomAppData API model. A single eagerly created instance is shared through getInstance, and
 * every query goes through getDb(), which returns the application's user database. findByValues
 * matches by server id and platform URL rather than by the local _id. An App made by
 * fromDAACustomApp therefore needs its platform URL set before it can be looked up.
 */
package com.elvotia.core.customisation.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvotia.air.api.models.DAACustomAppData;
import com.elvotia.core.customisation.model.App;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.dao.BaseDAO;

public class AppDAO extends BaseDAO<App> {

	public static final String TABLE_NAME = "app";
	/**
	 * label_overlay defaults to 1. The spelling plateform_url is used by the schema and by every
	 * query, so renaming it means changing CREATE_SQL, values, fromCursor and
	 * findByRemoteIdAndPlatform together.
	 */
	public static final String CREATE_SQL = "CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, logo TEXT, logo_path TEXT, widget_spacing INTEGER, label_overlay INTEGER(1) default 1, plateform_url TEXT, server_id INTEGER, updated_at INTEGER);";
	/**
	 * ALTER statement for the logo_path column, which CREATE_SQL also declares; the column type
	 * must stay the same in both.
	 */
	public static final String ADD_LOGO_PATH_COLUMN = BaseDAO.createAlter(TABLE_NAME, "logo_path TEXT");
	private static final AppDAO instance = new AppDAO();

	public static AppDAO getInstance() {
		return instance;
	}

	private AppDAO() {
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
	public App findByValues(App value) {
		// getAppId() must be non-null, or toString throws a NullPointerException.
		return findByRemoteIdAndPlatform(value.getAppId().toString(), value.getPlatformUrl());
	}

	public App findByRemoteIdAndPlatform(String remoteId, String platformUrl) {
		App res = null;
		Cursor c = getDb().rawQuery("SELECT * FROM " + getTableName() + " WHERE server_id = ? AND plateform_url = ?", new String[]{ remoteId, platformUrl });
		// Only the first matching row is used; any further rows with the same server id and
		// platform URL are ignored.
		if (c.moveToFirst()) {
			res = fromCursor(c);
		}
		c.close();
		return res;
	}

    public App fromDAACustomApp(DAACustomAppData daaApp) {
        App app = new App();
        app.setAppId(daaApp.getId());
        app.setName(daaApp.getName());
        app.setLogo(daaApp.getLogo());
        app.setWidgetSpacing(daaApp.getWidgetSpacing());
        // The API's boolean becomes the integer 1 or 0 that values writes to label_overlay. The
        // local id, logo path and platform URL are left unset here.
        app.setLabelOverlay(daaApp.getLabelOverlay() ? 1 : 0);
        app.setUpdatedAt(daaApp.getUpdatedAt());
        return app;
    }

	@Override
	public ContentValues values(App entity) {
		ContentValues v = new ContentValues();
		v.put("_id", entity.getId());
		v.put("name", entity.getName());
		v.put("logo", entity.getLogo());
		v.put("logo_path", entity.getLogoPath());
		v.put("widget_spacing", entity.getWidgetSpacing());
		v.put("label_overlay", entity.getLabelOverlay());
		v.put("server_id", entity.getAppId());
        v.put("plateform_url", entity.getPlatformUrl());
        v.put("updated_at", entity.getUpdatedAt());
		return v;
	}

	@Override
	public App fromCursor(Cursor cursor) {
		App res = new App();
		res.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
		res.setName(CursorUtils.extractStringOrNull(cursor, "name"));
		res.setLogo(CursorUtils.extractStringOrNull(cursor, "logo"));
		res.setLogoPath(CursorUtils.extractStringOrNull(cursor, "logo_path"));
		res.setWidgetSpacing(CursorUtils.extractIntOrZero(cursor, "widget_spacing"));
		res.setLabelOverlay(CursorUtils.extractIntOrZero(cursor, "label_overlay"));
		res.setAppId(CursorUtils.extractLongOrNull(cursor, "server_id"));
        res.setPlatformUrl(CursorUtils.extractStringOrNull(cursor, "plateform_url"));
        res.setUpdatedAt(CursorUtils.extractLongOrNull(cursor, "updated_at"));
		return res;
	}
}
