package elvotia.com.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureFieldRelations;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.model.Support;
import elvotia.com.core.model.Task;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.CursorUtils;
import elvotia.com.core.util.DatabaseHelper;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.UTCDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DocumentDAO extends BaseDAO<Document> {
    private static final DocumentDAO instance = new DocumentDAO();

    private DocumentDAO() {
    }

    public static DocumentDAO getInstance() {
        return instance;
    }

    /**
     * Finds the first Document linked to a Task.
     *
     * @param taskId The id of the Task.
     * @return Returns a Document.
     */
    public Document findByTaskId(Long taskId) {
        // taskId must be non-null, because toString is called on it.
        return findFirstByField("task_id", taskId.toString());
    }

    /**
     * Finds the first Document linked to a UUID.
     *
     * @param uuid The uuid of the Document : its uuid.
     * @return Returns a Document.
     */
    public Document findByUuid(String uuid) {
        return findFirstByField(UUID, uuid);
    }

    /**
     * Finds all Document IDs with SAVED status.
     *
     * @return The List<Long> of all ids of Documents with SAVED status.
     */
    public List<Long> findSavedDocumentIds() {
        return readIdsFromCursor(queryCursor(savedIdsQuery));
    }

    private Cursor queryCursor(String pagesQuery) {
        return getDb().rawQuery(pagesQuery, null);
    }

    private List<Long> readIdsFromCursor(Cursor cursor) {
        // Returns null only when the cursor itself is null. A cursor with no rows gives an empty
        // list. The cursor is closed in every case.
        List<Long> ret = null;
        try {
            if (cursor != null) {
                ret = new ArrayList<>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        ret.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Closes the cursor it is given, so callers must not read from it afterwards.
     */
    private List<Document> readDocuments(Cursor cursor) {
        final List<Document> results = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                results.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    public List<Document> getDocumentsByStructureId(long structureId, int version) {
        Cursor cursor = getDb().query(TABLE_NAME, null, STRUCTURE_ID + " = " + structureId + " AND " + "structure_version" + " = " + version, null, null, null, null);
        return readDocuments(cursor);
    }

    public List<Document> getDocumentsByStructureId(long structureId) {
        Cursor cursor = getDb().query(TABLE_NAME, null, STRUCTURE_ID + " = " + structureId, null, null, null, null);
        final List<Document> documents = readDocuments(cursor);
        cursor.close();
        return documents;
    }

    /**
     * Finds all Document IDs with SENT status.
     *
     * @return The List<Long> of all ids of Documents with SENT status.
     */
    public List<Long> findUploadedIds() {
        Cursor cursor = getDb().rawQuery(sentIdsQuery, null);
        List<Long> ids = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    /**
     * Returns the count of all top level submissions.
     *
     * @return The count of all top level submissions.
     */
    public int getAllCount() {
        // A null order and an empty clause give the unfiltered top-level query. The count is the
        // number of rows the cursor holds.
        Cursor cursor = findTopLevelSubmissionsCursor(null, "");

        int cpt = cursor.getCount();

        cursor.close();

        return cpt;
    }

    /**
     * Returns the count of Documents with a given Structure.
     *
     * @param structureId The id of the Structure.
     * @return The count of all Documents associated to the structureId.
     */
    public int getCountByStructureId(String structureId) {
        // Unlike countByStructure, this count also excludes trashed documents. The id is bound as
        // a string parameter.
        String query = "select count (_id) from " + TABLE_NAME + " where trashed = 0 and structure_id = ? and " + IS_LOCAL_CLAUSE;
        return countRows(query, new String[]{structureId});
    }

    /**
     * Executes a specific query (commonly a count one).
     *
     * @param query The query to execute.
     * @return The int result of the count query.
     */
    private int countRows(String query, String[] args) {
        int cpt = 0;
        Cursor c = getDb().rawQuery(query, args);

        if (c.moveToFirst()) {
            cpt = c.getInt(0);
        }

        c.close();

        return cpt;
    }

    /**
     * Finds a list of TOP_LEVEL documents with an order and a given mandatory WHERE clause
     *
     * @param order     order by
     * @param extraWhereClause WHERE clause
     * @return A Cursor of the matching documents
     */
    public Cursor findTopLevelSubmissionsCursor(String order, String extraWhereClause) {
        // Documents linked to a task are only listed when both the start task and end task lines have a value.
        // Start task = structures.start_task_field
        // End task = structures.end_task_field
        String query = "SELECT " +
                "distinct d.* " +
                "FROM documents AS d " +
                "INNER JOIN structures AS s ON d.structure_id = s._id and d.structure_version = s.version and top_level = 1 " +
                "LEFT OUTER JOIN lines AS l_start ON l_start.structure_field_id = s.start_task_field AND l_start.document_id = d._id " +
                "LEFT OUTER JOIN lines AS l_end ON l_end.structure_field_id = s.end_task_field AND l_end.document_id = d._id " +
                "WHERE d.trashed = 0 AND d.type = 0 " +
                (!TextUtils.isEmpty(extraWhereClause) ? "AND " + extraWhereClause + " " : "") +
                "AND (d.task_id IS NULL OR (d.task_id IS NOT NULL AND l_start.value IS NOT NULL AND l_end.value IS NOT NULL)) " +
                (order != null ? "ORDER BY " + order : "");

        return getDb().rawQuery(query, null);
    }

    public Cursor findTopLevelSubmissionsCursorWithSearch(String order, String queryStr, String extraWhereClause) {
        String whereClause = "trashed = 0 "
                + "AND _id IN"
                + " (SELECT document_id FROM lines WHERE  value LIKE ? or label LIKE ?) "
                + " AND " + TYPE + " = 0"
                + (TextUtils.isEmpty(extraWhereClause) ? "" : " AND " + extraWhereClause);
        // The search text is bound as a parameter, but any % or _ inside it still acts as a LIKE
        // wildcard. Both value and label are matched.
        String likeArg = "%" + queryStr + "%";

        return getDb().query(true, TABLE_NAME, null, whereClause, new String[]{likeArg, likeArg}, null, null, order, null);
    }

    @Override
    public List<Document> findAllByField(String fieldId, String valeur, String orderBy) {
        // Every field lookup through this DAO is narrowed with the isLocal = 1 clause.
        return super.findAllByField(fieldId, valeur, " and " + IS_LOCAL_CLAUSE + (orderBy == null ? "" : orderBy));
    }

    /**
     * Returns the list of details linked to the master document
     *
     * @param masterDocumentId The id of the Document where we want to get all Documents details.
     * @return The List<Document> of all details Document linked to the masterDocumentId.
     */
    public List<Document> findDetails(Long masterDocumentId) {
        // Unlike the other detail lookups, this one does not filter on deleted_at, so details of
        // soft-deleted relations are included.
        Cursor cursor = getDb().query(
                TABLE_NAME,
                null,
                "_id IN (SELECT detail_document_id FROM document_relations WHERE master_document_id = ?)",
                new String[]{masterDocumentId.toString()},
                null,
                null,
                null);

        return allFromCursor(cursor);
    }

    /**
     * Returns a list of details documents matching a master document and a structure field id
     *
     * @param masterDocumentId  The id of the master document
     * @param structureFieldId The id of the structure field associated with the relation
     * @return The list of detail documents associated to the structure field
     */
    public List<Document> findDetails(Long masterDocumentId, Long structureFieldId) {
        return allFromCursor(queryDetailsByStructureField(masterDocumentId, structureFieldId));
    }

    /**
     * Returns a list of details documents matching a master document and a structure relation id
     *
     * @param masterDocumentId  The id of the master document
     * @param structureRelationId The id of the structure relation
     * @return The list of detail documents associated to the structure relation
     */
    public List<Document> findDetailsRelationId(Long masterDocumentId, Long structureRelationId) {
        return allFromCursor(queryDetailsByRelation(masterDocumentId, structureRelationId));
    }

    private Cursor queryDetailsByRelation(Long masterDocumentId, long structureRelationId) {
        return getDb().query(
                TABLE_NAME,
                null,
                "_id IN (SELECT detail_document_id FROM document_relations WHERE master_document_id = ? AND " +
                        "structure_relation_id = ?  AND deleted_at IS NULL)",
                new String[]{masterDocumentId.toString(), String.valueOf(structureRelationId)},
                null,
                null,
                null);
    }

    private Cursor queryDetailsByStructureField(Long masterId, Long structureFieldId) {
        // A null id is turned into -1 rather than bound as null. -1 never matches an AUTOINCREMENT
        // key, so the query returns no rows.
        String masterArg = masterId != null ? masterId.toString() : "-1";
        String structureFieldIdArg = structureFieldId != null ? String.valueOf(structureFieldId) : "-1";
        return getDb().query(
                TABLE_NAME,
                null,
                "_id IN (SELECT detail_document_id FROM document_relations WHERE master_document_id = ? AND " +
                        "structure_relation_id IN ( SELECT relation_id from structure_field_relations where structure_field_id = ? ) AND deleted_at IS NULL)",
                new String[]{masterArg, structureFieldIdArg},
                null,
                null,
                null);
    }

    /**
     * Returns the list of details linked to the master document and to the structure relation
     *
     * @param masterId    The id of the Document where we want to get all Documents details.
     * @param relationId  The id of the structure relation linked to the details
     * @param orderClause statements order
     * @return The Cursor with all details Document linked to the masterDocumentId and the StructureRelationId.
     */
    public Cursor findDetails(Long masterId, Long relationId, String orderClause) {
        return getDb().query(
                TABLE_NAME,
                null,
                "_id IN (SELECT detail_document_id FROM document_relations WHERE master_document_id = ? AND " +
                        "structure_relation_id = ? AND deleted_at IS NULL)",
                new String[]{masterId.toString(), relationId.toString()},
                null,
                null,
                orderClause
        );
    }

    /**
     * Gets the count of detail Documents attached to a master Document.
     *
     * @param masterId      the primary key of the master Document.
     * @param structureRelation the relation between the master Document and the detail Document.
     * @return the number of detail Documents attached to the master Document.
     */
    public long countDetails(Long masterId, List<StructureRelation> structureRelation) {
        long result = 0;

        // Detail counts are summed per relation, so a detail linked to the master through two
        // relations is counted twice. An empty relation list gives 0.
        for (StructureRelation relation : structureRelation) {
            result += DatabaseHelper.queryNumEntries(
                    getDb(),
                    TABLE_NAME,
                    "_id IN (SELECT detail_document_id FROM document_relations WHERE master_document_id = ? AND " +
                            "structure_relation_id = ? AND deleted_at IS NULL)",
                    new String[]{masterId.toString(), relation.getId().toString()});
        }


        return result;
    }

    @Override
    public Document fromCursor(Cursor cursor) {
        Document item = new Document();

        item.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        item.setUuid(cursor.getString(cursor.getColumnIndex(UUID)));
        item.setCreatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("created_at"))));
        item.setUpdatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("updated_at"))));
        item.setServerCreatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("server_created_at"))));
        item.setServerUpdatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("server_updated_at"))));
        item.setTaskId(CursorUtils.extractLongOrNull(cursor, "task_id"));
        item.setStructureId(CursorUtils.extractLongOrNull(cursor, STRUCTURE_ID));
        item.setStructureVersion(CursorUtils.extractIntOrZero(cursor, "structure_version"));
        item.setLatitude(CursorUtils.extractDoubleOrNull(cursor, "latitude"));
        item.setLongitude(CursorUtils.extractDoubleOrNull(cursor, "longitude"));
        item.setNbNfcScansValidated(CursorUtils.extractIntOrZero(cursor, "nfc_scans"));
        // The status column holds the enum ordinal, not its name, so reordering or inserting
        // constants in DocumentStatusEnum silently changes the meaning of every stored row. The
        // same ordinals are baked into savedIdsQuery, uploadingIdsQuery, sentIdsQuery,
        // MIGRATE_SENT_AT and findSearchDocuments.
        item.setStatus(Document.DocumentStatusEnum.values()[CursorUtils.extractIntegerOrNull(cursor, STATUS)]);
        item.setType(CursorUtils.extractIntOrZero(cursor, TYPE));
        item.setTrashed(CursorUtils.extractBoolean(cursor, "trashed"));
        item.setEmailed(CursorUtils.extractBoolean(cursor, "emailed"));
        item.setInternalUpdatedByUser(CursorUtils.extractBoolean(cursor, "updated_by_user"));
        item.setSentAt(new UTCDate(cursor.getLong(cursor.getColumnIndex(SENT_AT))));
        item.setKeyFieldValue(cursor.getString(cursor.getColumnIndex("key_field_value")));
        item.setLastErrorMessage(cursor.getString(cursor.getColumnIndex(ERROR_MESSAGE)));
        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        item.setImageFilePath(cursor.getString(cursor.getColumnIndex("image_file_path")));
        item.setLocal(CursorUtils.extractBoolean(cursor, "isLocal"));
        item.setSearchResult(CursorUtils.extractBoolean(cursor, "isSearchResult"));
        item.setSavedFromServer(CursorUtils.extractBoolean(cursor, "isSavedFromServer"));
        item.setSavedOnServer(CursorUtils.extractBoolean(cursor, SAVED_ON_SERVER));
        item.setReference(CursorUtils.extractBoolean(cursor, "isRef"));
        item.setRequireTagToSubmit(CursorUtils.extractBoolean(cursor, "istagRequired"));
        item.setRequireCompleteToSubmit(CursorUtils.extractBoolean(cursor, "isCompleteRequired"));
        item.setTagId(CursorUtils.extractStringOrNull(cursor, "tag_id"));
        item.setSubmissionNumber(CursorUtils.extractLongOrNull(cursor, DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER));
        item.setChannels(CursorUtils.extractStringOrNull(cursor, DOCUMENT_MODEL_KEY_CHANNELS));

        return item;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues values(Document item) {
        ContentValues values = new ContentValues();

        // A null id lets SQLite assign the next AUTOINCREMENT key on insert.
        values.put("_id", item.getId());
        values.put(UUID, item.getUuid());
        values.put("task_id", item.getTaskId());
        values.put(STRUCTURE_ID, item.getStructureId());
        values.put("structure_version", item.getStructureVersion());
        // A null date is left out of the ContentValues rather than written as null. An insert then
        // stores NULL, and an update leaves the existing column unchanged.
        if (item.getCreatedAt() != null) {
            values.put("created_at", item.getCreatedAt().getUTCTimeInMillis());
        }
        if (item.getUpdatedAt() != null) {
            values.put("updated_at", item.getUpdatedAt().getUTCTimeInMillis());
        }
        if (item.getServerCreatedAt() != null) {
            values.put("server_created_at", item.getServerCreatedAt().getUTCTimeInMillis());
        }
        if (item.getServerUpdatedAt() != null) {
            values.put("server_updated_at", item.getServerUpdatedAt().getUTCTimeInMillis());
        }
        // sent_at is always written, so a null sent date clears the column on update.
        values.put(SENT_AT, item.getSentAt() != null ? item.getSentAt().getUTCTimeInMillis() : null);
        values.put("latitude", item.getLatitude());
        values.put("longitude", item.getLongitude());
        values.put("emailed", item.isEmailed() ? 1 : 0);
        values.put("trashed", item.isTrashed() ? 1 : 0);
        // Written as the ordinal to match fromCursor, which indexes DocumentStatusEnum.values()
        // with this number.
        values.put("status", item.getStatus().ordinal());
        values.put(TYPE, item.getType());
        values.put("updated_by_user", item.isUpdatedByUser() ? 1 : 0);
        values.put("nfc_scans", item.getNbNfcScansValidated());
        values.put("image_file_path", item.getImageFilePath());
        values.put("key_field_value", item.getKeyFieldValue());
        values.put("description", item.getDescription());
        values.put("client_name", item.getClientName());
        values.put("site_name", item.getSiteName());
        values.put("client_id", item.getClientId());
        values.put("site_id", item.getSiteId());
        values.put("isLocal", item.isLocal() ? 1 : 0);
        values.put("isSearchResult", item.isSearchResult() ? 1 : 0);
        values.put("isSavedFromServer", item.isSavedFromServer() ? 1 : 0);
        values.put(SAVED_ON_SERVER, item.isSavedOnServer() ? 1 : 0);
        values.put("isRef", item.isReference() ? 1 : 0);
        values.put("istagRequired", item.isRequireTagToSubmit() ? 1 : 0);
        values.put("isCompleteRequired", item.isRequireCompleteToSubmit() ? 1 : 0);
        values.put("tag_id", item.getTagId());
        values.put(DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER, item.getSubmissionNumber());
        values.put(DOCUMENT_MODEL_KEY_CHANNELS, item.getChannels());
        values.put(ERROR_MESSAGE, item.getLastErrorMessage());

        return values;
    }

    @Override
    public int delete(Long id) {
        // Delete all lines
        List<Line> lines = LineDAO.getInstance().findByDocumentId(id);

        for (Line line : lines) {
            LineDAO.getInstance().delete(line);
        }

        // Delete its relations
        List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findDocumentMasterRelations(id);

        for (DocumentRelation relation : relations) {
            DocumentRelationDAO.getInstance().delete(relation.getId());
        }

        int ret = super.delete(id);

        BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());

        return ret;
    }

    public void deleteAllBroadcastSubmissions() {
        // All deletions happen in one transaction. Each delete call also broadcasts a counter
        // update, and one more broadcast follows endTransaction even on failure.
        pictbaseDb.beginTransaction();

        try {
            List<Document> docList = findAllByField(STATUS, String.valueOf(Document.DocumentStatusEnum.BROADCAST.ordinal()), null);
            int total = 0;
            for (Document doc : docList) {
                total += delete(doc.getId());
            }

            Timber.d("deleteAllBroadcastSubmissions : " + total);

            pictbaseDb.transactionSuccessfull();
        } finally {
            pictbaseDb.endTransaction();

            BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());
        }
    }

    public void deleteByIds(List<Long> documentIds) {
        LineDAO lineDAO = LineDAO.getInstance();

        for (Long documentId : documentIds) {
            List<Line> lines = lineDAO.findByDocumentId(documentId);

            for (Line line : lines) {
                lineDAO.delete(line);
            }

            // super.delete skips the override, so relations are not removed here and the counter
            // broadcast is sent only once after the loop. No transaction wraps the loop.
            super.delete(documentId);
        }

        BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());
    }

    /**
     * Deletes the current Document with all its details.
     *
     * @param doc The Document to delete.
     * @throws DAOException Throws an access error.
     */
    public void deleteWithDetails(Document doc) throws DAOException {

        // Delete doc lines
        List<Line> lines = LineDAO.getInstance().findByDocumentId(doc.getId());

        for (Line line : lines) {
            LineDAO.getInstance().delete(line);
        }

        // Remove all relations
        ArrayList<Document> docCollection = new ArrayList<>();
        ArrayList<DocumentRelation> relationCollection = new ArrayList<>();
        collectDetails(doc, docCollection, relationCollection);

        for (DocumentRelation relation : relationCollection) {
            DocumentRelationDAO.getInstance().delete(relation.getId());
        }

        // Remove all related docs if needed
        for (Document aDoc : docCollection) {
            List<DocumentRelation> r = DocumentRelationDAO.getInstance().findAllByField(
                    "detail_document_id",
                    String.valueOf(aDoc.getId()),
                    null);

            if (r.isEmpty()) {
                getInstance().delete(aDoc.getId());
            }
        }
    }

    /**
     * Create new Document from a given structureId and a structureVersion.
     * Each active field gets a line filled with its prefill value once the Document is
     * created.
     *
     * @param structureId      Structure.id associated to the Document.
     * @param structureVersion The version of the Structure associated to the document.
     * @param task             The Task linked to the document to create.
     * @return The Document created.
     * @throws IllegalArgumentException If no active StructureField where available, throws an
     *                                  IllegalArgumentException.
     * @throws DAOException             Throws an access error.
     */
    public Document createDocument(Long structureId, int structureVersion, Task task) throws IllegalArgumentException, DAOException {
        Log.d("tag", "going to generate doc for structure id: " + structureId + " version :" + structureVersion);
        Document newDoc = new Document();
        newDoc.setStructureId(structureId);
        newDoc.setStructureVersion(structureVersion);
        // The task is optional. Without one, task_id stays unset.
        if (task != null) newDoc.setTaskId(task.getId());

        Cursor cursor = getDb().rawQuery("select * from structure_fields where structure_id = ? and version = ? and active = 1 order by position", new String[]{structureId.toString(), String.valueOf(structureVersion)});

        pictbaseDb.beginTransaction();

        try {
            // we must have some active fields
            if (cursor.moveToFirst()) {
                // First, create doc
                create(newDoc);

                ListItemDAO.getInstance();

                // Then create a line for each active field with its prefill value
                do {
                    StructureField sf = StructureFieldDAO.getInstance().fromCursor(cursor);
                    Line line = new Line();
                    line.setDocumentId(newDoc.getId());
                    line.setStructureFieldId(sf.getId());
                    line.setValue(sf.getPrefillValue());

                    LineDAO.getInstance().create(line);

                } while (cursor.moveToNext());

                // Marked successful only after every line exists. If any line creation throws, the
                // document row is rolled back together with the lines.
                pictbaseDb.transactionSuccessfull();

                Answers.getInstance().logCustom(new CustomEvent("Nouvelle Fiche")
                        .putCustomAttribute("User", Settings.getInstance().getDeviceId()));
            } else {
                throw new IllegalArgumentException(BaseApplication.getInstance().getString(R.string.doc_no_active_field_error));
            }
        } finally {
            cursor.close();
            // endTransaction and the drawer counter broadcast run on both success and failure.
            pictbaseDb.endTransaction();

            BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());
        }

        return newDoc;
    }

    /**
     * Create a new Document and its Details from a given Document.
     *
     * @param fromDoc                      An existing Document to copy.
     * @param copyStrictlyFilledValuesOnly Set to true to copy the line values without the images
     *                                     and signatures, and without copying any file.
     * @return The new Document converted from fromDoc.
     */
    public Document createFromDocument(Document fromDoc, boolean copyStrictlyFilledValuesOnly) {
        // A null source returns null and creates nothing. None of this method runs inside a
        // transaction.
        Document toDoc = null;

        if (fromDoc != null) {
            toDoc = new Document();
            toDoc.setStructureId(fromDoc.getStructureId());
            toDoc.setStructureVersion(fromDoc.getStructureVersion());
            toDoc.setDescription(fromDoc.getDescription());
            toDoc.setClientName(fromDoc.getClientName());
            toDoc.setSiteName(fromDoc.getSiteName());
            toDoc.setClientId(fromDoc.getClientId());
            toDoc.setSiteId(fromDoc.getSiteId());

            toDoc.setLatitude(fromDoc.getLatitude());
            toDoc.setLongitude(fromDoc.getLongitude());
            toDoc.setKeyFieldValue(fromDoc.getKeyFieldValue());
            toDoc.setNbNfcScansValidated(fromDoc.getNbNfcScansValidated());
            toDoc.setSubmissionNumber(fromDoc.getSubmissionNumber());

            create(toDoc);

            Cursor cursor = getDb().rawQuery("select * from structure_fields where structure_id = ? and version = ? and active = 1 order by position", new String[]{fromDoc.getStructureId().toString(), String.valueOf(fromDoc.getStructureVersion())});

            try {
                if (cursor.moveToFirst()) {
                    do {
                        Line line;
                        StructureField sf = StructureFieldDAO.getInstance().fromCursor(cursor);
                        line = new Line();
                        line.setDocumentId(toDoc.getId());
                        line.setStructureFieldId(sf.getId());

                        if (sf.isAutoFill()) {
                            line.setValue(sf.getPrefillValue());
                        }

                        // In a full copy, the source line's value and label replace any autofill
                        // value set just above. Files behind image, signature and attached-file
                        // fields are copied to new paths, so the two documents never share a file.
                        if (!copyStrictlyFilledValuesOnly) {
                            // This is the case we duplicate a Document and its Details completely
                            for (Line sourceLine : LineDAO.getInstance().findByDocumentId(fromDoc.getId())) {
                                if (sourceLine.getStructureFieldId().equals(sf.getId())) {
                                    line.setValue(sourceLine.getValue());
                                    line.setLabel(sourceLine.getLabel());

                                    // If a file is attached to the line, copy it
                                    if ((sf.isImageType() || sf.isSignatureType() || sf.isAttachedFile()) && sourceLine.getValue() != null) {
                                        // Handle the case where the line's value for images, signatures and attachedFiles are single or multiple
                                        // The storage for single is a String, and for multiple JSONArray (a JSONArray containing a JSONObject)
                                        String value = sourceLine.getValue();

                                        // Images and attached files are stored as a JSONArray of JSONObjects,
                                        // signatures as a single file path
                                        if (sf.isImageType() || sf.isAttachedFile()) {
                                            try {
                                                JSONArray imagesArray = new JSONArray(value);

                                                JSONArray jsonArray = new JSONArray();

                                                for (int i = 0; i < imagesArray.length(); i++) {
                                                    String filePath = IOUtils.generateImagePath();
                                                    String oldFilePath = imagesArray.getJSONObject(i).getString("filepath");

                                                    String imageComment = null;
                                                    if (!imagesArray.getJSONObject(i).isNull("comment"))
                                                        imageComment = imagesArray.getJSONObject(i).getString("comment");

                                                    // Copy the file to a new path
                                                    File oldFile = new File(oldFilePath);
                                                    if (sf.isAttachedFile()) {
                                                        filePath = IOUtils.generateAttachedFilePath(sf, oldFile.getName());
                                                    }

                                                    File newFileObj = new File(filePath);
                                                    try {
                                                        newFileObj.createNewFile();
                                                        FileHelper.copyFile(new FileInputStream(oldFile), new FileOutputStream(newFileObj));
                                                        JSONObject imageJSONObject = new JSONObject();
                                                        imageJSONObject.put("filepath", filePath);

                                                        if (!TextUtils.isEmpty(imageComment)) {
                                                            imageJSONObject.put("comment", imageComment);
                                                        }

                                                        if (sf.isImageType() && TextUtils.isEmpty(toDoc.getImageFilePath())) {
                                                            toDoc.setImageFilePath(filePath);
                                                        }
                                                        jsonArray.put(imageJSONObject);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                line.setValue(jsonArray.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                line.setValue(null);
                                            }
                                        } else {
                                            String imagePath = IOUtils.generateImagePath();
                                            File oldFile = new File(value);
                                            File newFileObj = new File(imagePath);
                                            try {
                                                newFileObj.createNewFile();
                                                FileHelper.copyFile(new FileInputStream(oldFile), new FileOutputStream(newFileObj));
                                                line.setValue(imagePath);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                line.setValue(null);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        } else {
                            // This is the case we want to create a new Document linked to an existing Document's Details
                            // Image and signature values are not copied
                            if (!sf.isImageType() && !sf.isSignatureType()) {
                                for (Line sourceLine : LineDAO.getInstance().findByDocumentId(fromDoc.getId())) {
                                    if (sourceLine.getStructureFieldId().equals(sf.getId())) {
                                        // Copies value, label and default value
                                        line.setValue(sourceLine.getValue());
                                        line.setLabel(sourceLine.getLabel());
                                        line.setDefaultValue(sourceLine.getDefaultValue());
                                        break;
                                    }
                                }
                            }
                        }

                        LineDAO.getInstance().create(line);

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            update(toDoc);

            DocumentDAO daoDocument = DocumentDAO.getInstance();
            // Duplicate the details of the source document
            List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findDocumentMasterRelations(fromDoc.getId());
            for (DocumentRelation item : relations) {
                Document docSrc = getInstance().findByPrimaryKey(item.getDetailDocumentId());
                // The recursive call copies each detail with the same strictness flag. A null
                // return, from a missing detail row, skips that relation.
                Document targetDocument = createFromDocument(docSrc, copyStrictlyFilledValuesOnly);
                if (targetDocument != null) {
                    // A copied detail keeps DRAFT only if its source was a draft. Every other
                    // source status becomes SAVED.
                    if (docSrc.getStatus() == Document.DocumentStatusEnum.DRAFT) {
                        targetDocument.setStatus(Document.DocumentStatusEnum.DRAFT);
                    } else {
                        targetDocument.setStatus(Document.DocumentStatusEnum.SAVED);
                    }

                    daoDocument.update(targetDocument);

                    DocumentRelation newRelation = new DocumentRelation(toDoc.getId(), targetDocument.getId(), item.getStructureRelationId());

                    if (item.getSupportId() != null && item.getSupportId() > 0) {
                        StructureFieldRelations sfr = StructureFieldRelationsDAO.getInstance().findFirstByField("relation_id", String.valueOf(item.getStructureRelationId()));

                        Support sourceSupport = SupportDAO.getInstance().findByPrimaryKey(item.getSupportId());
                        // An existing support under the new master with the same field and level
                        // is reused, so several source relations sharing one support still share
                        // one in the copy. A duplicate is only made when none exists yet.
                        Support targetSupport = SupportDAO.getInstance().getBySfLevelAndMaster(toDoc.getId(), sfr.getSfId(), sourceSupport.getLevel());
                        if (targetSupport == null) {
                            targetSupport = SupportDAO.getInstance().duplicate(sourceSupport);
                            // A support whose image could not be copied is left out: the relation is kept without a position.
                            if (targetSupport == null) {
                                DocumentRelationDAO.getInstance().create(newRelation);
                                continue;
                            }
                            targetSupport.setMasterId(toDoc.getId());
                            targetSupport.setSfId(sfr.getSfId());
                        }

                        try {
                            SupportDAO.getInstance().createOrUpdate(targetSupport);
                        } catch (DAOException e) {
                            DCExceptionManager.exception(e);
                        }

                        newRelation.setSupportIndex(item.getSupportIndex());
                        newRelation.setSupportId(targetSupport.getId());
                        // The new relation has never been sent, whatever the flag on the source
                        // relation.
                        newRelation.setUploaded(false);
                        newRelation.setX(item.getX());
                        newRelation.setY(item.getY());
                    }
                    DocumentRelationDAO.getInstance().create(newRelation);
                }
            }

            BroadcastHelper.notifyDrawerCounterUpdate(PictBaseApplication.getInstance());
        }

        return toDoc;
    }

    /**
     * Get Document pages count
     *
     * @param documentId The id of the Document where we want to know the count of Pages
     * @return The Integer of all pages of the Document with documentId.
     */
    public int getPagesCount(Long documentId) {
        int r = 1;
        Cursor cursor = null;
        try {
            // page_number is zero-based, so a highest page number of 2 gives 3 pages. An aggregate
            // query always returns one row, so the initial 1 only survives if that row cannot be
            // read.
            cursor = getDb().rawQuery("select max(sf.page_number)+1 from lines l join structure_fields sf on l.structure_field_id = sf._id where document_id = ?", new String[]{String.valueOf(documentId)});
            if (cursor.moveToFirst()) {
                r = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }


        return r;
    }

    /**
     * Recursively collect details for a master Document
     *
     * @param document The master Document.
     * @param docList  The list of Documents related to the master Document.
     * @param relList  The DocumentRelation list linked to the master Document.
     * @throws DAOException Throws an access error.
     */
    public void collectDetails(Document document, ArrayList<Document> docList, ArrayList<DocumentRelation> relList) throws DAOException {
        collectDetailsRecursive(document, docList, relList, 0);
    }

    /**
     * Walks the master-to-detail graph depth first. Each document is added before its relations
     * are followed, so the root is always the first entry of docList. A relation is recorded only
     * when its detail document still exists, and a detail already in docList is not descended into
     * again, which stops cycles. Both contains checks use the equals of Document and
     * DocumentRelation.
     */
    private void collectDetailsRecursive(Document document, ArrayList<Document> docList, ArrayList<DocumentRelation> relList, int depth) throws DAOException {
        if (document != null) {
            docList.add(document);

            // Don't go deeper than 15 levels
            if (depth >= 15L) {
                Log.e("DocumentDAO", "Collection reached level 15. Something must be wrong...");
            } else {
                List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findDocumentMasterRelations(document.getId());

                for (DocumentRelation relation : relations) {
                    // Only try to add objects that weren't already in collection (to avoid recursion)
                    if (!relList.contains(relation)) {
                        Document doc = findByPrimaryKey(relation.getDetailDocumentId());
                        if (doc != null) {
                            relList.add(relation);
                            if (!docList.contains(doc)) {
                                collectDetailsRecursive(doc, docList, relList, depth + 1);
                            }
                        }
                    }
                }
            }
        }
    }

    public List<Long> getUploadingDocuments() {
        List<Long> r = new ArrayList<>();

        // Returns an empty list when no database is available.
        if (getDb() != null) {
            Cursor cursor = getDb().rawQuery(uploadingIdsQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    r.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return r;
    }

    public void updateWithIds(String key, String value, List<Long> documentIds) throws DAOException {
        // A null or empty list does nothing and opens no transaction. Otherwise every row is
        // updated in one transaction and stamped with a new updated_at.
        if (documentIds != null && !documentIds.isEmpty()) {
            pictbaseDb.beginTransaction();

            try {
                for (Long id : documentIds) {
                    updateWithId(key, value, id, true);
                }

                pictbaseDb.transactionSuccessfull();
            } finally {
                pictbaseDb.endTransaction();
            }
        }
    }

    public void updateWithId(String key, String value, long id, boolean updateDate) throws DAOException {
        ContentValues values = new ContentValues();
        // key is used directly as a column name, so it must be a column of the documents table.
        values.put(key, value);

        // With updateDate false, updated_at is left as stored.
        if (updateDate) {
            values.put(UPDATED_AT, new UTCDate(DateUtils.localToSameUTC(System.currentTimeMillis())).getUTCTimeInMillis());
        }

        getDb().update(
                getTableName(),
                values,
                "_id = ?",
                idArgs(id));
    }

    public void updateWithSubmissionNumber(long serverUpdatedAt, long id) throws DAOException {
        ContentValues values = new ContentValues();
        // The first argument is stored in submission_number, and updated_at is not touched.
        values.put(DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER, serverUpdatedAt);

        getDb().update(
                getTableName(),
                values,
                "_id = ?",
                idArgs(id));
    }

    /**
     * Counts the number of Document of the given Structure Id (Filtered with {@link #IS_LOCAL_CLAUSE})
     *
     * @param structureId the structureId of the Structure
     * @return the number of Document of the given Structure Id
     */
    public long countByStructure(Long structureId) {
        // Counts local documents of the structure, trashed ones included.
        return DatabaseHelper.queryNumEntries(
                getDb(),
                TABLE_NAME,
                STRUCTURE_ID + " = ? AND " + IS_LOCAL_CLAUSE,
                new String[]{structureId.toString()});
    }

    /**
     * Counts the local documents.
     *
     * @return the number of local documents
     */
    public int countLocalDocuments() {
        // The long count is narrowed to int.
        return (int) DatabaseHelper.queryNumEntries(getDb(), getTableName(), IS_LOCAL_CLAUSE, null);
    }

    public static final String TABLE_NAME = "documents";
    public static final String STRUCTURE_ID = "structure_id";
    public static final String IS_LOCAL_CLAUSE = "isLocal = 1";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String UPDATED_AT = "updated_at";
    public static final String UUID = "uuid";
    public static final String LAST_UPDATED = UPDATED_AT + " desc";

    public static final String SENT_AT = "sent_at";

    public static final String SAVED_ON_SERVER = "saved_on_server";

    public static final String ERROR_MESSAGE = "error_message";
    public static final String DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER = "submission_number";
    public static final String DOCUMENT_MODEL_KEY_CHANNELS = "channels";

    /**
     * Columns that also have an ALTER_ADD_COLUMN constant are already part of this statement.
     * Those ALTERs are for upgrading existing tables only, and adding a column twice fails.
     * isLocal defaults to 1, so rows inserted without the flag count as local.
     */
    public static final String CREATE_SQL =
            "create table " + TABLE_NAME + " "
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + UUID + " TEXT, "
                    + "created_at INTEGER, "
                    + "updated_at INTEGER, "
                    + SENT_AT + " INTEGER, "
                    + "server_created_at INTEGER, "
                    + "server_updated_at INTEGER, "
                    + "task_id INTEGER, "
                    + STRUCTURE_ID + " INTEGER, "
                    + "structure_version INTEGER, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + STATUS + " INTEGER, "
                    + TYPE + " INTEGER DEFAULT 0, "
                    + "nfc_scans INTEGER DEFAULT 0, "
                    + "emailed INTEGER, "
                    + "trashed INTEGER, "
                    + "updated_by_user INTEGER, "
                    + "image_file_path TEXT, "
                    + "key_field_value TEXT, "
                    + "description TEXT, "
                    + "client_name TEXT, "
                    + ERROR_MESSAGE + " TEXT, "
                    + "site_name TEXT, "
                    + "client_id INTEGER, "
                    + "site_id INTEGER, "
                    + "isSearchResult INTEGER DEFAULT 0, "
                    + "isRef INTEGER DEFAULT 0, "
                    + "tag_id TEXT, "
                    + DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER + " INTEGER DEFAULT 0, "
                    + DOCUMENT_MODEL_KEY_CHANNELS + " TEXT, "
                    + "istagRequired INTEGER DEFAULT 0, "
                    + "isCompleteRequired INTEGER DEFAULT 0, "
                    + "isSavedFromServer INTEGER DEFAULT 0, "
                    + "is_deleted INTEGER DEFAULT 0, "
                    + SAVED_ON_SERVER + " INTEGER DEFAULT 0, "
                    + "isLocal INTEGER DEFAULT 1, "
                    + "FOREIGN KEY(structure_id) REFERENCES structures(_id)"
                    + ");";

    public static final String CREATE_INDEX_ON_TASK_ID = createIndexSql(TABLE_NAME, "_id", "task_id");

    public static final String CREATE_INDEX_ON_STATUS = "create index if not exists idx_documents_status on documents (status)";

    public static final String CREATE_INDEX_ON_UUID = createIndexSql(TABLE_NAME, new String[]{UUID});

    public static final String CREATE_INDEX_ON_STRUCTURE_ID_AND_STRUCTURE_VERSION = createIndexSql(TABLE_NAME, STRUCTURE_ID, "structure_version");

    public static final String CREATE_INDEX_ON_TRASHED = "create index if not exists idx_documents_trashed on documents (trashed)";

    public static final String ALTER_ADD_COLUMN_IS_REF = addColumnSql(TABLE_NAME, "isRef INTEGER DEFAULT 0");

    public static final String ALTER_ADD_COLUMN_TAG_ID = addColumnSql(TABLE_NAME, "tag_id TEXT");

    public static final String ALTER_ADD_COLUMN_IS_TAG_REQUIRED = addColumnSql(TABLE_NAME, "istagRequired INTEGER DEFAULT 0");

    public static final String ALTER_ADD_COLUMN_IS_COMPLETE_REQUIRED = addColumnSql(TABLE_NAME, "isCompleteRequired INTEGER DEFAULT 0");

    public static final String ALTER_ADD_COLUMN_SENT_AT = addColumnSql(TABLE_NAME, SENT_AT + " INTEGER");

    public static final String ALTER_ADD_COLUMN_TYPE = addColumnSql(TABLE_NAME, TYPE + " INTEGER DEFAULT 0");

    public static final String ALTER_ADD_COLUMN_NFC_SCANS = addColumnSql(TABLE_NAME, "nfc_scans INTEGER DEFAULT 0");

    public static final String ALTER_ADD_COLUMN_SERVER_CREATED_AT = addColumnSql(TABLE_NAME, "server_created_at INTEGER");

    public static final String ALTER_ADD_COLUMN_SERVER_UPDATED_AT = addColumnSql(TABLE_NAME, "server_updated_at INTEGER");

    public static final String ALTER_ADD_COLUMN_CHANNELS = addColumnSql(TABLE_NAME, DOCUMENT_MODEL_KEY_CHANNELS + " TEXT");

    /**
     * Back-fills sent_at from updated_at for every row whose status is neither DRAFT nor SAVED,
     * meaning rows already past local editing.
     */
    public static final String MIGRATE_SENT_AT = "update " + TABLE_NAME + " set " + SENT_AT + " = " + UPDATED_AT + " where " + STATUS + " != " + Document.DocumentStatusEnum.DRAFT.ordinal() + " AND " + STATUS + " != " + Document.DocumentStatusEnum.SAVED.ordinal() + ";";
    private static final String savedIdsQuery = "select _id from " + TABLE_NAME + " where " + STATUS + " = " + Document.DocumentStatusEnum.SAVED.ordinal() + " and " + "trashed" + " = 0 and " + IS_LOCAL_CLAUSE;
    private static final String uploadingIdsQuery = "select _id from " + TABLE_NAME + " where " + STATUS + " = " + Document.DocumentStatusEnum.UPLOADING.ordinal() + " and " + "trashed" + " = 0 and " + IS_LOCAL_CLAUSE;
    /**
     * Only non-trashed, local documents in SENT status.
     */
    private static final String sentIdsQuery = "select _id from " + TABLE_NAME + " where " + STATUS + " = " + Document.DocumentStatusEnum.SENT.ordinal() + " and " + "trashed" + " = 0 and " + IS_LOCAL_CLAUSE;

    /**
     * Finds all Documents of the given Structures having a line label matching the search string.
     *
     * @param subStructures The list of Structure objects.
     * @param searchString  The search string to filter
     * @return The List<Document> of all matching Documents, newest first.
     */
    public List<Document> findSubmissionByStructuresFiltered(List<Structure> subStructures, String searchString) {
        return allFromCursor(queryByStructuresAndSearch(subStructures, searchString));
    }

    /**
     * Finds all Documents of the given Structures.
     *
     * @param subStructures The list of Structure objects.
     * @return The List<Document> of all Documents of the Structures, newest first.
     */
    public List<Document> findSubmissionByStructures(List<Structure> subStructures) {
        return allFromCursor(queryByStructures(subStructures));
    }

    private Cursor queryByStructures(List<Structure> subStructures) {

        final String[] selectionArgs = new String[subStructures.size()];

        for (int i = 0; i < subStructures.size(); i++) {
            Structure structure = subStructures.get(i);
            selectionArgs[i] = structure.getId().toString();
        }

        // An empty structure list drops the WHERE clause and returns every document, including
        // trashed and non-local ones.
        final String query = "SELECT DISTINCT * FROM " + TABLE_NAME
                + (subStructures.size() == 0 ? "" : " WHERE " + STRUCTURE_ID + " IN (" + DatabaseHelper.makePlaceholders(selectionArgs.length) + ") ")
                + "order by created_at desc";

        return getDb().rawQuery(query, selectionArgs);
    }

    private Cursor queryByStructuresAndSearch(List<Structure> subStructures, String searchString) {

        final String[] selectionArgs = new String[subStructures.size()];

        for (int i = 0; i < subStructures.size(); i++) {
            Structure structure = subStructures.get(i);
            selectionArgs[i] = structure.getId().toString();
        }

        final StringBuilder s = new StringBuilder();
        // Inner spaces become wildcards, so "red car" becomes "%red%car%" and matches labels
        // containing both words in that order. appendEscapedSQLString quotes the pattern and
        // doubles any single quote, because it is concatenated into the SQL rather than bound.
        // Only line labels are searched here.
        String escapeSearch = "%" + searchString.trim().replaceAll(" ", "%") + "%";
        DatabaseUtils.appendEscapedSQLString(s, escapeSearch);

        escapeSearch = s.toString();
        final String query = "SELECT DISTINCT documents.* FROM documents, lines WHERE " + STRUCTURE_ID + " IN (" + DatabaseHelper.makePlaceholders(selectionArgs.length) + ") AND lines.document_id = documents._id AND label like (" + escapeSearch + ") order by created_at desc";

        return getDb().rawQuery(query, selectionArgs);
    }

    /**
     * Finds all Document of status DOWNLOADED with isSavedFromServer = 0.
     *
     * @return The List<Document> with downloaded status not saved from server.
     */
    public List<Document> findSearchDocuments() {
        // Returns documents downloaded from the server that have not been saved from it, with the
        // trashed and isLocal flags ignored.
        List<Document> r = new ArrayList<>();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + STATUS + " = " + Document.DocumentStatusEnum.DOWNLOADED.ordinal() + " AND " + "isSavedFromServer" + " = 0";

        Cursor cursor = getDb().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                r.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return r;
    }

    /**
     * Finds the first Document by structure_id, structure_version and task_id fields.
     *
     * @param structureId      the id of the Structure
     * @param structureVersion the version of the Structure
     * @param taskId           the id of the Task
     * @return a Document or null if not found.
     */
    public Document findByStructureAndTask(Long structureId, int structureVersion, Long taskId) {
        Document result = null;

        // Returns null when no database is available, or when nothing matches.
        if (getDb() != null) {
            Cursor cursor = getDb().rawQuery("SELECT * FROM " + getTableName() + " WHERE " +
                    STRUCTURE_ID + " = ? AND " + "structure_version" + " = ? AND " + "task_id" + " = ?", new String[]{structureId.toString(), String.valueOf(structureVersion), taskId.toString()});

            if (cursor.moveToFirst()) {
                result = fromCursor(cursor);
            }

            cursor.close();
        }

        return result;
    }
}
