/*
 * Maps Condition models to the "conditions" table for BaseDAO through a single shared instance.
 * values stores the fields list as one comma-joined text column, and fromCursor splits that text
 * back into a list.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.Condition;

import java.util.Arrays;

public class ConditionDAO extends BaseDAO<Condition> {

    public static final String TABLE_NAME = "conditions";
    public static final String UUID = "uuid";
    public static final String CREATE_SQL = "CREATE TABLE conditions (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, cdt TEXT, fields TEXT);";

    private static final ConditionDAO instance = new ConditionDAO();

    private ConditionDAO() {
    }

    public static ConditionDAO getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(Condition condition) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", condition.getId());
        cv.put(UUID, condition.getUuid());
        cv.put("name", condition.getName());
        cv.put("cdt", condition.getCdt());
        // A null list is stored as "". fromCursor then skips setFields, so it reads back as
        // whatever the Condition constructor leaves, not as an empty list.
        if (condition.getFields() == null) {
            cv.put("fields", "");
        } else {
            // For example, ["a","b"] is stored as "a,b". A field name containing a comma would
            // come back as extra entries.
            cv.put("fields", StringUtils.join(condition.getFields().toArray(new String[0]), ","));
        }
        return cv;
    }

    @Override
    public Condition fromCursor(Cursor c) {
        final Condition condition = new Condition();
        condition.setId(CursorUtils.extractLongOrNull(c, "_id"));
        condition.setCdt(CursorUtils.extractStringOrNull(c, "cdt"));
        condition.setUuid(CursorUtils.extractStringOrNull(c, UUID));
        condition.setName(CursorUtils.extractStringOrNull(c, "name"));
        final String fields = CursorUtils.extractStringOrNull(c, "fields");
        if (fields != null && !fields.isEmpty()) {
            // "a,b" becomes ["a","b"]. Arrays.asList gives a fixed-size list, so adding to or
            // removing from it throws.
            condition.setFields(Arrays.asList(fields.split(",")));
        }
        return condition;
    }
}
