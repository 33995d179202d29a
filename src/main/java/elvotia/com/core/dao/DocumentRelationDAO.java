/*
 * Maps rows of document_relations to DocumentRelation objects and back. Each row links a master
 * document to a detail document under a structure relation, and can be placed on a support at
 * support_index with x/y coordinates. Rows are soft-deleted through deleted_at, and every finder
 * except findDeletedDocumentMasterRelations and getNextIndex keeps only rows where it is NULL.
 * Finders build selections from the column constants, bind ids as strings, and pass cursors to
 * allFromCursor or read the first row through fromCursor. A single eagerly created instance is
 * shared through getInstance.
 */
package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.util.CursorUtils;

import java.util.List;

public class DocumentRelationDAO extends BaseDAO<DocumentRelation> {

    public static final String TABLE_NAME = "document_relations";
    public static final String DETAIL_DOCUMENT_ID = "detail_document_id";
    public static final String STRUCTURE_RELATION_ID = "structure_relation_id";
    public static final String SUPPORT_ID = "support_id";
    public static final String COUNT = "count";

    /**
     * The schema already declares every column that the ALTER statements below add, so a freshly
     * created table needs none of them; count defaults to 0 when an insert omits it.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "master_document_id INTEGER, " +
            DETAIL_DOCUMENT_ID + " INTEGER, " +
            STRUCTURE_RELATION_ID + " INTEGER, " +
            "uploaded INTEGER, " +
            COUNT + " INTEGER DEFAULT 0, " +
            SUPPORT_ID + " INTEGER, " +
            "support_index INTEGER, " +
            "x REAL, " +
            "y REAL, " +
            "deleted_at INTEGER, " +
            "FOREIGN KEY(master_document_id) REFERENCES documents(_id)," +
            "FOREIGN KEY(" + DETAIL_DOCUMENT_ID + ") REFERENCES documents(_id)," +
            "FOREIGN KEY(" + STRUCTURE_RELATION_ID + ") REFERENCES structure_relations(_id)" +
            ");";

    /**
     * Each of these statements adds one column that CREATE_SQL already declares, so each applies
     * only to a table created without that column.
     */
    public static final String ALTER_TABLE_ADD_X = addColumnSql(
            TABLE_NAME,
            "x REAL");
    public static final String ALTER_TABLE_ADD_Y = addColumnSql(
            TABLE_NAME,
            "y REAL");
    /**
     * This statement adds the SUPPORT_ID column.
     */
    public static final String ALTER_TABLE_ADD_POSITION_ID = addColumnSql(
            TABLE_NAME,
            DocumentRelationDAO.SUPPORT_ID + " INTEGER");
    public static final String ALTER_TABLE_ADD_INDEX = addColumnSql(
            TABLE_NAME,
            "support_index INTEGER");
    public static final String ALTER_TABLE_ADD_COUNT = addColumnSql(
            TABLE_NAME,
            DocumentRelationDAO.COUNT + " INTEGER DEFAULT 0");

    /**
     * Indexes the column that most finders here filter on.
     */
    public static final String CREATE_INDEX_ON_MASTER_DOCUMENT_ID =
            "CREATE INDEX IF NOT EXISTS idx_document_relations_master_document_id ON document_relations (master_document_id)";


    /**
     * Created eagerly at class load; the private constructor leaves getInstance as the only way to
     * get a DocumentRelationDAO.
     */
    private static final DocumentRelationDAO documentRelationInstance = new DocumentRelationDAO();

    public static DocumentRelationDAO getInstance() {
        return documentRelationInstance;
    }

    private DocumentRelationDAO() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public DocumentRelation fromCursor(Cursor cursor) {
        DocumentRelation documentRelation = new DocumentRelation();

        documentRelation.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        documentRelation.setMasterDocumentId(CursorUtils.extractLongOrNull(cursor, "master_document_id"));
        documentRelation.setDetailDocumentId(CursorUtils.extractLongOrNull(cursor, DETAIL_DOCUMENT_ID));
        documentRelation.setStructureRelationId(CursorUtils.extractLongOrNull(cursor, STRUCTURE_RELATION_ID));
        documentRelation.setUploaded(CursorUtils.extractBoolean(cursor, "uploaded"));
        documentRelation.setCount(CursorUtils.extractLongOrNull(cursor, COUNT));
        documentRelation.setSupportId(CursorUtils.extractLongOrNull(cursor, SUPPORT_ID));
        documentRelation.setSupportIndex(CursorUtils.extractIntOrZero(cursor, "support_index"));
        documentRelation.setX(CursorUtils.extractDoubleOrNull(cursor, "x"));
        documentRelation.setY(CursorUtils.extractDoubleOrNull(cursor, "y"));
        documentRelation.setDeletedAt(CursorUtils.extractLongOrNull(cursor, "deleted_at"));

        return documentRelation;
    }

    @Override
    public ContentValues values(DocumentRelation data) {
        ContentValues values = new ContentValues();
        values.put("_id", data.getId());
        values.put("master_document_id", data.getMasterDocumentId());
        values.put(DETAIL_DOCUMENT_ID, data.getDetailDocumentId());
        values.put(STRUCTURE_RELATION_ID, data.getStructureRelationId());
        values.put("uploaded", data.isUploaded() ? 1 : 0);
        values.put(COUNT, data.getCount());
        values.put(SUPPORT_ID, data.getSupportId());
        values.put("support_index", data.getSupportIndex());
        values.put("x", data.getX());
        values.put("y", data.getY());
        values.put("deleted_at", data.getDeletedAt());
        return values;
    }

    /**
     * Returns the active relations of one master document under one structure relation, unordered;
     * both ids must be non-null because toString is called on them.
     */
    public List<DocumentRelation> findDocumentMasterRelations(Long documentId, Long relationId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                "master_document_id" + "= ? AND " +
                        STRUCTURE_RELATION_ID + "= ?" +
                        " AND " + "deleted_at" + " IS NULL",
                new String[]{documentId.toString(), relationId.toString()},
                null, null, null);
        return allFromCursor(cursor);
    }

    /**
     * Returns all active relations where the document is the master side, whatever the structure
     * relation.
     */
    public List<DocumentRelation> findDocumentMasterRelations(Long documentId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                "master_document_id" + "=?" +
                        " AND " + "deleted_at" + " IS NULL",
                new String[]{documentId.toString()},
                null, null, null);
        return allFromCursor(cursor);
    }

    /**
     * Works in the reverse direction: returns the active rows that point at the document as their
     * detail.
     */
    public List<DocumentRelation> findDocumentParentRelations(Long documentId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                DocumentRelationDAO.DETAIL_DOCUMENT_ID + "=?" +
                        " AND " + "deleted_at" + " IS NULL",
                new String[]{documentId.toString()},
                null, null, null);
        return allFromCursor(cursor);
    }

    /**
     * Matches structure relations through the structure_field_relations table, so sfId is a
     * structure field id and every relation linked to that field is included. Results are ordered
     * by support_id, then support_index; SQLite's ascending order puts rows with a NULL support_id
     * first.
     */
    public List<DocumentRelation> findDocumentMasterRelationsAndSf(long documentId, long sfId) {
        SQLiteDatabase db = getDb();
        String selection = "master_document_id" + "=? AND " +
                STRUCTURE_RELATION_ID + " IN " +
                "(SELECT " + "RELATION_ID" +
                " FROM " + "structure_field_relations" +
                " where " + "structure_field_id" + " = ?)" +
                " AND " + "deleted_at" + " IS NULL";
        String orderBy = SUPPORT_ID + " ASC, " + "support_index" + " ASC";
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                selection,
                new String[]{String.valueOf(documentId), String.valueOf(sfId)},
                null,
                null,
                orderBy
        );
        return allFromCursor(cursor);
    }

    /**
     * Unlike findDocumentMasterRelationsAndSf, sfId here is compared directly with
     * structure_relation_id, with no lookup through structure_field_relations; the ordering is the
     * same.
     */
    public List<DocumentRelation> findByMasterAndStructureRelation(long documentId, long sfId) {
        SQLiteDatabase db = getDb();
        String selection = "master_document_id" + " = ? AND "
                + STRUCTURE_RELATION_ID + " = ? AND "
                + "deleted_at" + " IS NULL";
        String orderBy = SUPPORT_ID + " ASC, " + "support_index" + " ASC";
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                selection,
                new String[]{String.valueOf(documentId), String.valueOf(sfId)},
                null,
                null,
                orderBy
        );
        return allFromCursor(cursor);
    }

    /**
     * Orders relations by the level of their support. The first query pairs every relation row
     * with every support row and keeps pairs where the support matches, plus relations with no
     * support; those pair with each support row and are collapsed by DISTINCT. When
     * SupportDAO.findAll() returns nothing, that pairing would yield no rows at all. So the second
     * query leaves out the support table and orders by support_index alone.
     */
    public List<DocumentRelation> findDocumentMasterRelationsAndSfOrderedBySupport(long documentId, long sfId) {
        SQLiteDatabase db = getDb();
        Cursor cursor;
        String supRelTable = "support";
        if (!SupportDAO.getInstance().findAll().isEmpty()) {
            String query = "SELECT " +
                    "DISTINCT docrel.* " +
                    "FROM " + TABLE_NAME + " as docrel, " + supRelTable + " as sup " +
                    " WHERE " + "master_document_id" + "=? " +
                    " AND " + STRUCTURE_RELATION_ID + " " +
                    "IN (SELECT " + "RELATION_ID" +
                    " FROM " + "structure_field_relations" +
                    " where " + "structure_field_id" + " = ?) " +
                    " AND " + "deleted_at" + " IS NULL " +
                    " AND (docrel." + SUPPORT_ID + " = sup." + "_id" +
                    " OR docrel." + SUPPORT_ID + " IS NULL ) ORDER BY " +
                    "sup.level ASC, " + "support_index" + " ASC";
            cursor = db.rawQuery(
                    query,
                    new String[]{String.valueOf(documentId), String.valueOf(sfId)}
            );
        } else {
            String selection = "SELECT DISTINCT docrel.*" +
                    " FROM " + TABLE_NAME + " as docrel " +
                    " WHERE " + "master_document_id" + "=? " +
                    " AND " + STRUCTURE_RELATION_ID + " " +
                    "IN (SELECT " + "RELATION_ID" +
                    " FROM " + "structure_field_relations" +
                    " where " + "structure_field_id" + " = ?) " +
                    " AND " + "deleted_at" + " IS NULL " +
                    " ORDER BY " +
                    "support_index" + " ASC";
            cursor = db.rawQuery(selection, new String[]{String.valueOf(documentId), String.valueOf(sfId)});
        }
        return allFromCursor(cursor);
    }

    /**
     * Runs in one transaction. For each document id it first calls deleteByField on colName, then
     * deletes by id each active relation where that document is master under structure field sfId.
     * If any step throws, transactionSuccessfull is skipped while endTransaction still runs in
     * finally.
     */
    public void deleteByDocIds(String colName, List<Long> docIds, Long sfId) {
        dbHelper.beginTransaction();
        try {
            for (Long docId : docIds) {
                deleteByField(colName, docId.toString());
                for (DocumentRelation documentRelation : findDocumentMasterRelationsAndSf(docId, sfId)) {
                    delete(documentRelation.getId());
                }
            }
            dbHelper.transactionSuccessfull();
        } finally {
            dbHelper.endTransaction();
        }
    }

    /**
     * The argument array follows the placeholder order (detail, relation, master), not the
     * parameter order. Returns the first matching row or null, and closes the cursor itself.
     */
    public DocumentRelation findByDetailIdRelId(Long masterId, Long childId, Long relId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                DETAIL_DOCUMENT_ID + " = ? AND " + DocumentRelationDAO.STRUCTURE_RELATION_ID + " " +
                        "= ?" + " AND " + "master_document_id" + " = ?" +
                        " AND " + "deleted_at" + " IS NULL",
                new String[]{String.valueOf(childId), String.valueOf(relId), String.valueOf(masterId)},
                null,
                null,
                null);
        DocumentRelation docRel = null;
        if (cursor.moveToFirst()) {
            docRel = fromCursor(cursor);
        }
        cursor.close();
        return docRel;
    }

    /**
     * Same lookup as findByDetailIdRelId, but resolves the relation through
     * structure_field_relations from a structure field id. When several rows match, only the first
     * the cursor returns is used.
     */
    public DocumentRelation findByDetailIdSfId(Long masterId, Long childId, Long sfId) {
        SQLiteDatabase db = getDb();
        String selection = DETAIL_DOCUMENT_ID + " = ? AND " + STRUCTURE_RELATION_ID + " IN " +
                "(SELECT " + "RELATION_ID" +
                " FROM " + "structure_field_relations" +
                " where " + "structure_field_id" + " = ?)" +
                " AND " + "master_document_id" + " = ?" +
                " AND " + "deleted_at" + " IS NULL";
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                selection,
                new String[]{String.valueOf(childId), String.valueOf(sfId), String.valueOf(masterId)},
                null,
                null,
                null);
        DocumentRelation docRel = null;
        if (cursor.moveToFirst()) {
            docRel = fromCursor(cursor);
        }
        cursor.close();
        return docRel;
    }

    /**
     * Returns the active relations placed on one support, in support_index order.
     */
    public List<DocumentRelation> getBySupport(Long supportId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                SUPPORT_ID + "=?" + " AND " + "deleted_at" + " IS NULL",
                new String[]{supportId.toString()},
                null, null, "support_index");
        return allFromCursor(cursor);
    }

    /**
     * Counterpart of findDocumentMasterRelations that returns only the soft-deleted rows of a
     * master document.
     */
    public List<DocumentRelation> findDeletedDocumentMasterRelations(Long masterDocumentId) {
        SQLiteDatabase db = getDb();
        Cursor cursor = db.query(
                TABLE_NAME,
                null,
                "master_document_id" + "=?" +
                        " AND " + "deleted_at" + " IS NOT NULL",
                new String[]{masterDocumentId.toString()},
                null, null, null);
        return allFromCursor(cursor);
    }

    /**
     * Gives the next slot on a support as MAX(support_index)+1; for example, stored indexes 0, 1
     * and 4 give 5. Soft-deleted rows count too, since the query has no deleted_at filter. The
     * aggregate always returns one row, so moveToFirst succeeds.
     */
    public int getNextIndex(Long supportId) {
        SQLiteDatabase db = getDb();
        int nextIndex = 0;
        String query = "SELECT MAX(" + "support_index" + ")" +
                " FROM " + TABLE_NAME +
                " WHERE " + SUPPORT_ID + " = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(supportId)});
        if (cursor.moveToFirst()) {
            nextIndex = cursor.getInt(0) + 1;
        }
        cursor.close();
        return nextIndex;
    }
}
