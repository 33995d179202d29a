/*
 * Data access for the document_relations table, shared through one instance. Each row links a
 * master document to a detail document under a structure relation, with an optional support
 * placement (support_id, support_index), x/y coordinates, a count and a soft-delete timestamp. The
 * finders exclude rows with deleted_at set, except findByMasterDeleted, which returns only those.
 * Structure-field lookups match structure_relation_id against the relation ids linked to the field
 * in structure_field_relations. deleteByDocIds removes rows outright inside a transaction instead
 * of setting deleted_at.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.model.DocumentRelation;

import java.util.List;

public class DocumentRelationDAO extends  BaseDAO<DocumentRelation> {

    public static final String TABLE_NAME = "document_relations";

    public static final String DETAIL_DOCUMENT_ID = "detail_document_id";
    public static final String SUPPORT_ID = "support_id";
    public static final String STRUCTURE_RELATION_ID = "structure_relation_id";
    public static final String COUNT = "count";

    /**
     * Foreign keys tie both document columns to documents._id and structure_relation_id to
     * structure_relations._id.
     */
    public static final String CREATE_SQL = "CREATE TABLE document_relations (_id INTEGER PRIMARY KEY AUTOINCREMENT, master_document_id INTEGER, detail_document_id INTEGER, structure_relation_id INTEGER, uploaded INTEGER, count INTEGER DEFAULT 0, support_id INTEGER, support_index INTEGER, x REAL, y REAL, deleted_at INTEGER, FOREIGN KEY(master_document_id) REFERENCES documents(_id),FOREIGN KEY(detail_document_id) REFERENCES documents(_id),FOREIGN KEY(structure_relation_id) REFERENCES structure_relations(_id));";
    public static final String CREATE_INDEX_ON_MASTER_DOCUMENT_ID = BaseDAO.createIndexSql(TABLE_NAME, "master_document_id");
    /**
     * These migrations add columns to tables created without them; CREATE_SQL already defines x,
     * y, support_id, support_index and count.
     */
    public static final String ALTER_TABLE_ADD_X = BaseDAO.createAlter(TABLE_NAME, "x REAL");
    public static final String ALTER_TABLE_ADD_Y = BaseDAO.createAlter(TABLE_NAME, "y REAL");
    public static final String ALTER_TABLE_ADD_POSITION_ID = BaseDAO.createAlter(TABLE_NAME, SUPPORT_ID + " INTEGER");
    public static final String ALTER_TABLE_ADD_INDEX = BaseDAO.createAlter(TABLE_NAME, "support_index INTEGER");
    public static final String ALTER_TABLE_ADD_COUNT = BaseDAO.createAlter(TABLE_NAME, COUNT + " INTEGER DEFAULT 0");

    private static final DocumentRelationDAO instance = new DocumentRelationDAO();

    private DocumentRelationDAO() {
    }

    public static DocumentRelationDAO getInstance() {
        return instance;
    }

    /**
     * For each id, this deletes the rows whose documentFieldName column equals it, then deletes
     * that document's live master relations under the structure field. Everything runs in one
     * transaction, so if any delete throws, endTransaction runs without transactionSuccessfull and
     * the earlier deletes are not kept.
     */
    public void deleteByDocIds(String documentFieldName, List<Long> ids, Long structureFieldId) {
        database.beginTransaction();
        try {
            for (Long id : ids) {
                deleteByField(documentFieldName, id.toString());
                // This lookup skips soft-deleted rows, so master relations already carrying
                // deleted_at stay in the table.
                final List<DocumentRelation> masterRelations = findByMasterAndStructureField(id, structureFieldId);
                for (DocumentRelation other : masterRelations) {
                    delete(other.getId());
                }
            }
            database.transactionSuccessfull();
        } finally {
            database.endTransaction();
        }
    }

    public List<DocumentRelation> findByDetail(Long detailId) {
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            DETAIL_DOCUMENT_ID + " = ? AND deleted_at IS NULL",
            new String[]{detailId.toString()},
            null, null, null);
        // allFromCursor closes the cursor.
        return allFromCursor(cursor);

    }

    public List<DocumentRelation> findByMaster(Long masterId) {
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            "master_document_id = ? AND deleted_at IS NULL",
            new String[]{masterId.toString()},
            null, null, null);
        return allFromCursor(cursor);
    }

    public List<DocumentRelation> findByMasterAndStructureField(Long documentId, Long structureFieldId) {
        // The subquery limits rows to relations linked to the field. For example, if field 7 links
        // relations 3 and 4, the master's live rows with structure_relation_id 3 or 4 come back
        // ordered by support_id, then support_index.
        final Cursor cursor = getDb().query(DocumentRelationDAO.TABLE_NAME, null,
            "master_document_id = ? AND " +
                "deleted_at IS NULL AND " +
                STRUCTURE_RELATION_ID + " IN (" +
                "SELECT relation_id" +
                " FROM structure_field_relations" +
                " WHERE structure_field_id = ?" +
                ")",
            new String[]{String.valueOf(documentId), String.valueOf(structureFieldId)},
            null, null, SUPPORT_ID + " ASC, " + "support_index ASC");
        return allFromCursor(cursor);

    }

    public List<DocumentRelation> findByMasterAndStructureRelation(Long masterId, Long structureRelationId) {
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            "master_document_id = ? AND "
                + STRUCTURE_RELATION_ID + " = ? AND "
                + "deleted_at IS NULL",
            new String[]{String.valueOf(masterId), String.valueOf(structureRelationId)},
            null, null, SUPPORT_ID + " ASC, " + "support_index ASC");
        return allFromCursor(cursor);
    }

    public List<DocumentRelation> findByMasterDeleted(Long masterId) {
        // This returns only soft-deleted rows of the master, the complement of findByMaster's
        // filter.
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            "master_document_id = ? AND deleted_at IS NOT NULL",
            new String[]{masterId.toString()},
            null, null, null);
        return allFromCursor(cursor);
    }

    public DocumentRelation findByMasterDetailAndStructureRelation(Long masterId, Long detailId, Long structureRelationId) {
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            "master_document_id = ? AND "
                + DETAIL_DOCUMENT_ID + " = ? AND "
                + STRUCTURE_RELATION_ID + " = ? AND "
                + "deleted_at IS NULL",
            new String[]{String.valueOf(masterId), String.valueOf(detailId), String.valueOf(structureRelationId)}, null, null, null);
        DocumentRelation foundRelation = null;
        // Only the first row is mapped. If several live rows share this master, detail and
        // relation, which one comes first is not fixed, since no order is given.
        if (cursor.moveToFirst()) {
            foundRelation = fromCursor(cursor);
        }
        cursor.close();
        return foundRelation;
    }

    /**
     * finds documentRelations of a given structureField for a given masterDocument and detailDocument
     * @param masterId the master document id
     * @param detailId the detail document id
     * @param structureFieldId the structure field id
     * @return the first document relation found or null otherwise
     */
    public DocumentRelation findByMasterDetailAndStructureField(Long masterId, Long detailId, Long structureFieldId) {
        // Unlike the relation-based lookup above, the match here accepts any relation linked to
        // the field.
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            "master_document_id = ? AND "
                + DETAIL_DOCUMENT_ID + " = ? AND "
                + "deleted_at IS NULL AND " +
                STRUCTURE_RELATION_ID + " IN (" +
                "SELECT relation_id" +
                " FROM structure_field_relations" +
                " WHERE structure_field_id = ?" +
                ")",
            new String[]{String.valueOf(masterId), String.valueOf(detailId), String.valueOf(structureFieldId)}, null, null, null);
        DocumentRelation foundRelation = null;
        if (cursor.moveToFirst()) {
            foundRelation = fromCursor(cursor);
        }
        cursor.close();
        return foundRelation;
    }

    public List<DocumentRelation> findBySupport(Long supportId) {
        // Ordered by support_index so rows come back in their position order on the support.
        final Cursor cursor = getDb().query(TABLE_NAME, null,
            SUPPORT_ID + " = ? AND deleted_at IS NULL",
            new String[]{supportId.toString()}, null, null, "support_index");
        return allFromCursor(cursor);
    }

    public int getNextIndex(Long supportId) {
        int next = 0;
        // MAX also counts soft-deleted rows, since deleted_at is not filtered. For example,
        // indexes 0, 1 and 4 on a support give 5.
        final Cursor cursor = getDb().rawQuery("SELECT MAX(support_index) FROM " + TABLE_NAME + " WHERE " + SUPPORT_ID + " = ?;", new String[]{String.valueOf(supportId)});
        if (cursor.moveToFirst()) {
            next = cursor.getInt(0) + 1;
        }
        cursor.close();
        return next;
    }


    @Override
    public ContentValues values(DocumentRelation documentRelation) {
        final ContentValues cv = new ContentValues();
        // A null id on insert lets SQLite assign the next key to the INTEGER PRIMARY KEY column;
        // on update the row is written back with its own id.
        cv.put("_id", documentRelation.getId());
        cv.put("master_document_id", documentRelation.getMasterDocumentId());
        cv.put(DETAIL_DOCUMENT_ID, documentRelation.getDetailDocumentId());
        cv.put(STRUCTURE_RELATION_ID, documentRelation.getStructureRelationId());
        // uploaded is stored as 1 or 0 and read back through extractBoolean in fromCursor.
        cv.put("uploaded", documentRelation.isUploaded() ? 1 : 0);

        cv.put(COUNT, documentRelation.getCount());

        cv.put(SUPPORT_ID, documentRelation.getSupportId());
        cv.put("support_index", documentRelation.getSupportIndex());
        cv.put("x", documentRelation.getX());
        cv.put("y", documentRelation.getY());
        cv.put("deleted_at", documentRelation.getDeletedAt());
        return cv;
    }

    @Override
    public DocumentRelation fromCursor(Cursor c) {
        DocumentRelation documentRelation = new DocumentRelation();
        documentRelation.setId(CursorUtils.extractLongOrNull(c, "_id"));
        documentRelation.setMasterDocumentId(CursorUtils.extractLongOrNull(c, "master_document_id"));
        documentRelation.setDetailDocumentId(CursorUtils.extractLongOrNull(c, DETAIL_DOCUMENT_ID));
        documentRelation.setStructureRelationId(CursorUtils.extractLongOrNull(c, STRUCTURE_RELATION_ID));
        documentRelation.setUploaded(CursorUtils.extractBoolean(c, "uploaded"));
        documentRelation.setCount(CursorUtils.extractLongOrNull(c, COUNT));
        documentRelation.setSupportId(CursorUtils.extractLongOrNull(c, SUPPORT_ID));
        documentRelation.setSupportIndex(CursorUtils.extractIntOrZero(c, "support_index"));
        documentRelation.setX(CursorUtils.extractDoubleOrNull(c, "x"));
        documentRelation.setY(CursorUtils.extractDoubleOrNull(c, "y"));
        documentRelation.setDeletedAt(CursorUtils.extractLongOrNull(c, "deleted_at"));
        return documentRelation;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
