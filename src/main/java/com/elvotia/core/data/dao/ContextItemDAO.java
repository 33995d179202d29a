/*
 * Stores ContextItem rows, each a document identifier with an optional deletion time, in the
 * "context" table through one shared BaseDAO instance. findContextDocumentIds lists the stored
 * document ids. findDeletableItems selects rows that are either marked deleted or point at a uuid
 * no longer present in the documents table.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.ContextItem;

import java.util.ArrayList;
import java.util.List;

public class ContextItemDAO extends BaseDAO<ContextItem> {

    public static final String TABLE_NAME = "context";
    public static final String CONTEXT_ITEM_DOCUMENT_ID = "document_id";
    public static final String CREATE_SQL = "CREATE TABLE context (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id TEXT, deleted_at INTEGER DEFAULT NULL );";
    /**
     * This migration applies only to context tables created without deleted_at; CREATE_SQL already
     * defines that column.
     */
    public static final String ALTER_ADD_CONTEXT_ITEM_DELETED_AT = BaseDAO.createAlter(TABLE_NAME, "deleted_at INTEGER");

    private static final ContextItemDAO instance = new ContextItemDAO();

    private ContextItemDAO() {
    }

    public static ContextItemDAO getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public List<String> findContextDocumentIds() {
        Cursor c = getDb().rawQuery("SELECT " + CONTEXT_ITEM_DOCUMENT_ID + " FROM " + getTableName(), null);
        final List<String> documentUuids = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                // Rows whose document_id is NULL are added as null entries, so the list has one
                // element per row.
                documentUuids.add(CursorUtils.extractStringOrNull(c,CONTEXT_ITEM_DOCUMENT_ID));
            } while (c.moveToNext());
        }
        c.close();
        return documentUuids;
    }


    @Override
    public ContentValues values(ContextItem contextItem) {
        final ContentValues cv = new ContentValues();
        cv.put(CONTEXT_ITEM_DOCUMENT_ID, contextItem.getDocumentId());
        cv.put("deleted_at", contextItem.getDeletedAt());
        cv.put("_id", contextItem.getId());
        return cv;
    }

    @Override
    public ContextItem fromCursor(Cursor c) {
        ContextItem contextItem = new ContextItem(CursorUtils.extractStringOrNull(c, CONTEXT_ITEM_DOCUMENT_ID));
        contextItem.setId(CursorUtils.extractLongOrNull(c, "_id"));
        contextItem.setDeletedAt(CursorUtils.extractLongOrNull(c, "deleted_at"));
        return contextItem;
    }

    public List<ContextItem> findDeletableItems() {
        // document_id is compared against documents.uuid. An item whose document is gone locally
        // therefore counts as deletable even when deleted_at is NULL.
        final String sql = "SELECT * FROM " + getTableName() + " WHERE deleted_at IS NOT NULL OR " + CONTEXT_ITEM_DOCUMENT_ID + " NOT IN (SELECT uuid FROM documents)";
        final Cursor cursor = getDb().rawQuery(sql, null);
        // allFromCursor closes the cursor once it has mapped every row.
        final List<ContextItem> items = allFromCursor(cursor);
        cursor.close();
        return items;
    }

}
