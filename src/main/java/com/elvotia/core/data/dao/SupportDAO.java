/*
 * Maps Support objects to rows of the support table and back, grouping rows by a master id and
 * sf_id pair and ordering them by an integer level. getNextLevel supplies the level one above the
 * highest stored for a pair, and getByMasterAndSf lists that pair's rows in level order. One
 * eagerly built instance is shared through getInstance.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.Support;

import java.util.ArrayList;
import java.util.List;

public class SupportDAO extends BaseDAO<Support> {
    private static final SupportDAO instance = new SupportDAO();

    private SupportDAO() {
    }

    public static SupportDAO getInstance() {
        return instance;
    }

    public static final String TABLE_NAME = "support";
    public static final String UUID = "uuid";
    public static final String CREATE_SQL = "CREATE TABLE support (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "sf_id INTEGER, " +
            "master_id INTEGER, " +
            "level INTEGER, " +
            "name TEXT, " +
            "source TEXT, " +
            "uuid TEXT, " +
            "tiles TEXT);";

    public List<Support> getByMasterAndSf(long masterId, long sfId) {
        // Sorted by level ascending, so the list runs from the lowest stored level up; it is empty
        // when the pair has no rows.
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{"_id", "source", "level", "name", "sf_id", "master_id", "tiles", UUID}, "master_id = ? AND sf_id = ?", new String[]{String.valueOf(masterId), String.valueOf(sfId)}, null, null, "level");
        List<Support> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                list.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    public int getNextLevel(long masterId, long sfId) {
        // Takes MAX(level) over the pair's rows and adds one, so gaps are not reused: levels 0 and
        // 5 give 6.
        Cursor cursor = getDb().rawQuery("SELECT MAX(level) FROM support WHERE master_id = ? AND sf_id = ?;",
                new String[]{String.valueOf(masterId), String.valueOf(sfId)});
        // Stays 0 only if the query returns no row at all.
        int nextLevel = 0;

        if (cursor.moveToFirst()) {
            nextLevel = cursor.getInt(0) + 1;
        }

        cursor.close();

        return nextLevel;
    }


    @Override
    public ContentValues values(Support supp) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", supp.getId());
        // The image source goes to the source column and the tile source to the tiles column.
        contentValues.put("source", supp.getImgSource());
        contentValues.put("level", supp.getLevel());
        contentValues.put("name", supp.getName());
        contentValues.put("sf_id", supp.getSfId());
        contentValues.put("master_id", supp.getMasterId());
        contentValues.put("tiles", supp.getTilesSource());
        contentValues.put(UUID, supp.getUuid());

        return contentValues;
    }

    @Override
    public Support fromCursor(Cursor cursor) {
        Support supp = new Support();

        // A NULL level reads as 0, while NULL ids and text stay null.
        supp.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        supp.setImgSource(CursorUtils.extractStringOrNull(cursor, "source"));
        supp.setLevel(CursorUtils.extractIntOrZero(cursor, "level"));
        supp.setName(CursorUtils.extractStringOrNull(cursor, "name"));
        supp.setSfId(CursorUtils.extractLongOrNull(cursor, "sf_id"));
        supp.setMasterId(CursorUtils.extractLongOrNull(cursor, "master_id"));
        supp.setTilesSource(CursorUtils.extractStringOrNull(cursor, "tiles"));
        supp.setUuid(CursorUtils.extractStringOrNull(cursor, UUID));

        return supp;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
