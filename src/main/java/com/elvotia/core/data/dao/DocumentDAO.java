/*
 * Stores documents in the SQLite "documents" table and maps them to and from Document objects,
 * using getDb() and the database wrapper inherited from BaseDAO. It also holds the table's schema,
 * index and column-migration statements, and queries by status, structure, uuid, assignment and
 * search keyword. Creating, cloning and deleting a document also goes through LineDAO,
 * DocumentRelationDAO, StructureFieldDAO and SupportDAO, so that its lines, its master-to-detail
 * relations, its supports and its copied files change with it. Deletion uses collectDetails, a
 * depth-first walk of the detail hierarchy, to find the relations to drop and the details left
 * unlinked. Status is stored as the ordinal of DocumentStatusEnum, so values(Document) and
 * fromCursor must keep the same enum order.
 */
package com.elvotia.core.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.R;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.CursorUtils;
import com.elvotia.core.data.DatabaseHelper;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Support;
import com.elvotia.core.data.repositories.StructureRepository;
import com.elvotia.core.edition.ImageUtils;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UTCDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

/**
 * Singleton DAO. The private constructor and the static INSTANCE make every caller share one
 * object, reached through getInstance().
 */
public class DocumentDAO extends BaseDAO<Document> {

    /***********************************************************************************************
     * STRUCTURE
     **********************************************************************************************/
    public static final String TABLE_NAME = "documents";
    /**
     * Column names used in the SQL and ContentValues below. IS_LOCAL_CLAUSE is a ready-made WHERE
     * fragment rather than a column; countByStructure appends it to limit counts to local rows.
     */
    public static final String UUID = "uuid",
            // Date de modification de la fiche sur le device.
            UPDATED_AT = "updated_at",
            SENT_AT = "sent_at", STRUCTURE_ID = "structure_id",
            STATUS = "status",
            SAVED_ON_SERVER = "saved_on_server",
            TYPE = "type",
            ERROR_MESSAGE = "error_message",
            IS_LOCAL_CLAUSE = "isLocal = 1",
            IS_ASSIGNED_TO_ME = "is_assigned_to_me",
            CURRENT_STATE = "current_state";

    // Order by clause putting the most recently updated documents first.
    public static final String LAST_UPDATED = UPDATED_AT + " DESC";

    /**
     * Key of the submission_number column, shared by values(Document), fromCursor and
     * updateWithSubmissionNumber so that all three use the same name.
     */
    public static final String DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER = "submission_number";

    /**
     * Private, so the only instance is INSTANCE.
     */
    private DocumentDAO() {
    }

    /**
     * Returns the instance of the {@link DocumentDAO}
     */
    public static DocumentDAO getInstance() {
        // INSTANCE is set while the class is initialised, after the SQL string constants above it.
        // The constructor does nothing, so that order has no effect on the returned object.
        return INSTANCE;
    }

    @Override
    public String getTableName() {
        // Every query built with getTableName() in this class targets the documents table.
        return TABLE_NAME;
    }

    /**
     * Turns every row into a Document through fromCursor and then closes the cursor itself. A
     * caller must not read the cursor after this returns. The list is pre-sized with getCount(),
     * so an empty cursor gives an empty list.
     */
    private List<Document> cursorToList(Cursor cursor) {
        List<Document> result = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                result.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Ids of local rows with a fixed status number. Per the method comments below, 1 is saved, 2
     * is uploading and 3 is uploaded. These numbers are enum ordinals written by values(Document).
     */
    private static final String SAVED_IDS_QUERY = "SELECT _id FROM documents WHERE status = 1 AND isLocal = 1";

    private static final String UPLOADING_IDS_QUERY = "SELECT _id FROM documents WHERE status = 2 AND isLocal = 1";

    private static final String UPLOADED_IDS_QUERY = "SELECT _id FROM documents WHERE status = 3 AND isLocal = 1";

    /**
     * Migration that copies updated_at into sent_at for every row whose status is neither 0 nor 1.
     */
    public static final String MIGRATE_SENT_AT = "UPDATE documents SET sent_at = updated_at WHERE status != 0 AND status != 1;";

    /**
     * Full schema for a fresh database. It already contains every column that the ALTER statements
     * below add to older databases. A new column therefore needs both an entry here and its own
     * ALTER statement with the same definition. isLocal defaults to 1 and number_in_structure
     * defaults to -1.
     */
    public static final String CREATE_SQL = "CREATE TABLE documents (_id INTEGER PRIMARY KEY AUTOINCREMENT , uuid TEXT, created_at INTEGER, "
            + "updated_at INTEGER, sent_at INTEGER, server_created_at INTEGER, server_updated_at INTEGER, "
            + "structure_id INTEGER, structure_version INTEGER, latitude REAL, longitude REAL, status INTEGER, "
            + "type INTEGER DEFAULT 0, task_id INTEGER, nfc_scans INTEGER DEFAULT 0, image_file_path TEXT, "
            + "description TEXT, representation TEXT, title TEXT, client_name TEXT, error_message TEXT, "
            + "site_name TEXT, client_id INTEGER, site_id INTEGER, isSearchResult INTEGER DEFAULT 0, "
            + "isRef INTEGER DEFAULT 0, tag_id TEXT, submission_number INTEGER DEFAULT 0, channels TEXT, "
            + "istagRequired INTEGER DEFAULT 0, isCompleteRequired INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0, "
            + "saved_on_server INTEGER DEFAULT 0, isLocal INTEGER DEFAULT 1, is_assigned_to_me INTEGER DEFAULT 0, "
            + "trigger_id TEXT, current_state TEXT, assigned_user_id INTEGER, number_in_structure INTEGER DEFAULT -1, "
            + "FOREIGN KEY(structure_id) REFERENCES structures(_id));";

    /**
     * Indexes built with createIndexSql. The composite ones on (_id, task_id) and (structure_id,
     * structure_version) cover the same column pairs as findByStructureAndTask and
     * getDocumentsByStructureId(structureId, version).
     */
    public static final String CREATE_INDEX_ON_ID = createIndexSql(TABLE_NAME, "_id");
    public static final String CREATE_INDEX_ON_STATUS = createIndexSql(TABLE_NAME, STATUS);
    public static final String CREATE_INDEX_ON_TASK_ID = createIndexSql(TABLE_NAME, "_id", "task_id");
    public static final String CREATE_INDEX_ON_UUID = createIndexSql(TABLE_NAME, UUID);
    public static final String CREATE_INDEX_ON_STRUCTURE_ID_AND_STRUCTURE_VERSION = createIndexSql(TABLE_NAME, STRUCTURE_ID, "structure_version");

    /***********************************************************************************************
     * DATA
     **********************************************************************************************/

    private static final DocumentDAO INSTANCE = new DocumentDAO();

    /**
     * Upgrade statements made with createAlter, one per added column. Each definition, including
     * its default, matches the column in CREATE_SQL.
     */
    public static final String ALTER_ADD_COLUMN_IS_REF = createAlter(TABLE_NAME, "isRef INTEGER DEFAULT 0");
    public static final String ALTER_ADD_COLUMN_TAG_ID = createAlter(TABLE_NAME, "tag_id TEXT");
    public static final String ALTER_ADD_COLUMN_IS_TAG_REQUIRED = createAlter(TABLE_NAME, "istagRequired INTEGER DEFAULT 0");
    public static final String ALTER_ADD_COLUMN_IS_COMPLETE_REQUIRED = createAlter(TABLE_NAME, "isCompleteRequired INTEGER DEFAULT 0");

    public static final String ALTER_ADD_COLUMN_SENT_AT = createAlter(TABLE_NAME, SENT_AT + " INTEGER");
    public static final String ALTER_ADD_COLUMN_TYPE = createAlter(TABLE_NAME, TYPE + " INTEGER DEFAULT 0");

    // Rajout de la colonne indiquant, au niveau d'un document, le nombre de scans NFC validés par l'utilisateur.
    public static final String ALTER_ADD_COLUMN_NFC_SCANS = createAlter(TABLE_NAME, "nfc_scans INTEGER DEFAULT 0");

    // Rajout des colonnes pour savoir quand le document a été créé et modifié sur le serveur.
    public static final String ALTER_ADD_COLUMN_SERVER_CREATED_AT = createAlter(TABLE_NAME, "server_created_at INTEGER");
    /**
     * Server-side timestamps, stored as UTC milliseconds like the local ones; see values(Document)
     * and fromDAASubmission.
     */
    public static final String ALTER_ADD_COLUMN_SERVER_UPDATED_AT = createAlter(TABLE_NAME, "server_updated_at INTEGER");

    // Rajout de la colonne contenant les channels liés au document.
    public static final String ALTER_ADD_COLUMN_CHANNELS = createAlter(TABLE_NAME, "channels TEXT");

    // Rajout de la colonne contenant une chaîne de caractères qui représente le document.
    public static final String ALTER_ADD_COLUMN_REPRESENTATION = createAlter(TABLE_NAME, "representation TEXT");

    // Rajout de la colonne contenant une chaîne de caractères qui représente le titre du document.
    public static final String ALTER_ADD_COLUMN_TITLE = createAlter(TABLE_NAME, "title TEXT");

    // Rajout de la colonne indiquant si la fiche est assignée à l'utilisateur.
    public static final String ALTER_ADD_COLUMN_ASSIGNED_TO_ME = createAlter(TABLE_NAME, IS_ASSIGNED_TO_ME + " INTEGER DEFAULT 0");

    // Rajout de la colonne indiquant l'identifiant d'un déclencheur (trigger_id).
    public static final String ALTER_ADD_COLUMN_TRIGGER_ID = createAlter(TABLE_NAME, "trigger_id TEXT");

    /**
     * Holds the workflow state string. createDocument fills it from the structure's start state
     * and createFromDocument copies it.
     */
    public static final String ALTER_ADD_COLUMN_CURRENT_STATE = createAlter(TABLE_NAME, CURRENT_STATE + " TEXT");

    /**
     * Filled from the submission's assigned user in fromDAASubmission; it stays unset when the
     * submission has none.
     */
    public static final String ALTER_ADD_COLUMN_ASSIGNED_USER_ID = createAlter(TABLE_NAME, "assigned_user_id INTEGER");

    public static final String DOCUMENT_MODEL_KEY_NUMBER_IN_STRUCTURE = "number_in_structure";
    /**
     * Same default of -1 as in CREATE_SQL, so upgraded and fresh databases agree on rows that have
     * no value.
     */
    public static final String ALTER_ADD_COLUMN_NUMBER_IN_STRUCTURE = createAlter(TABLE_NAME, DOCUMENT_MODEL_KEY_NUMBER_IN_STRUCTURE + " INTEGER DEFAULT -1");

    /***********************************************************************************************
     * MANIPULATION
     **********************************************************************************************/

    public int getCountByStructureId(final String structureId, boolean fromStructureSettings) {
        // Counts the local documents of one structure, leaving out status 7, which purgeEmptyDocs
        // treats as empty documents. With fromStructureSettings, only rows assigned to this user
        // are counted. The structure id is bound as a parameter, and the result stays 0 if the
        // cursor has no row.
        String query;

        if (fromStructureSettings) {
            query = "SELECT COUNT (_id) FROM documents WHERE structure_id = ? AND status != 7 AND isLocal = 1"
                    + " AND is_assigned_to_me = 1";
        } else {
            query = "SELECT COUNT (_id) FROM documents WHERE structure_id = ? AND status != 7 AND isLocal = 1";
        }

        Cursor cursor = getDb().rawQuery(query, new String[]{structureId});
        int currentCount = 0;
        if (cursor.moveToFirst()) {
            currentCount = cursor.getInt(0);
        }
        cursor.close();
        return currentCount;
    }

    /**
     * Checks whether a notification received about a document was actually triggered by the user,
     * in which case the document has already been updated locally.
     *
     * @param documentValues map of the document fields
     * @return whether this document event was triggered by the actual user.
     */
    public boolean isAssignedDocumentUpdatedByMe(Map<String, String> documentValues) {
        // A match requires the same uuid and an updated_at equal to the notification's value times
        // 1000. The notification gives seconds while the column holds milliseconds, so "42" is
        // compared with 42000. If a key is missing from the map, the null bind value makes
        // rawQuery throw IllegalArgumentException, and the result is false.
        boolean isUpdater;
        try {
            Cursor cursor = getDb().rawQuery(
                    "SELECT _id FROM " + TABLE_NAME + " WHERE " +
                            UUID + " = ? AND " + UPDATED_AT + " = ? * 1000",
                    new String[]{
                            documentValues.get("submission_id"), // Warning: It refers to the UUID!
                            documentValues.get("updated_at")
                    });
            // Any matching row is enough; the row itself is not read.
            isUpdater = cursor.moveToFirst();
            cursor.close();
        } catch (IllegalArgumentException e) {
            isUpdater = false;
        }

        if (isUpdater) {
            Timber.i("Document " + documentValues.get("submission_id")
                    + " was updated by me, so no need to consider this notification.");
        }
        return isUpdater;
    }

    public Document findByUuid(String uuid) {
        // Returns the first row whose uuid equals the argument, through the base class's field
        // lookup.
        return findFirstByField(UUID, uuid);
    }

    /**
     * Extracts a {@link Document} from a {@link DAASubmission}'s data.
     */
    public Document fromDAASubmission(DAASubmission submission) {
        // Builds an unsaved Document, with no id, from the server model. The server timestamps are
        // in seconds and are multiplied by 1000L, so 5 becomes 5000 ms. The L suffix keeps the
        // product in long arithmetic. Nothing is written to the database here.
        Document result = new Document();

        result.setUuid(submission.getId());
        result.setCreatedAt(new UTCDate(submission.getCreatedAt() * 1000L));
        result.setUpdatedAt(new UTCDate(submission.getUpdatedAt() * 1000L));
        result.setServerCreatedAt(new UTCDate(submission.getDataCreatedAt() * 1000L));
        result.setServerUpdatedAt(new UTCDate(submission.getDataUpdatedAt() * 1000L));
        result.setStructureId(submission.getStructureId());
        result.setStructureVersion(submission.getStructureVersion());
        result.setLatitude(submission.getLatitude());
        result.setLongitude(submission.getLongitude());
        result.setSubmissionNumber(submission.getSubmissionNumber());
        result.setNumberInStructure(submission.getNumberInStructure());
        // Stores the string form of the channels value in the TEXT column. getChannels() must not
        // be null here.
        result.setChannels(submission.getChannels().toString());
        result.setCurrentState(submission.getCurrentState());
        if (submission.getAssignedUser() != null) {
            result.setAssignedUserId(submission.getAssignedUser().getId());
        }

        return result;
    }

    /***********************************************************************************************
     * LOCAL MANIPULATION
     **********************************************************************************************/

    /**
     * Only local documents are returned.
     */
    @Override
    public List<Document> findAllByField(String field, String value, String clause) {
        // Narrows every field lookup to local rows. The caller's extra clause is appended directly
        // after " and isLocal = 1", so it must begin with its own connective, for example " AND
        // status = 4". A null clause adds nothing.
        return super.findAllByField(field, value, " and isLocal = 1" + (clause == null ? "" : clause));
    }

    public Document findByTaskId(Long taskId) {
        // taskId must not be null, because its toString() is used as the bound value.
        return findFirstByField("task_id", taskId.toString());
    }

    public long countByStructure(Long structureId) {
        // Counts rows through DatabaseHelper with the structure id bound and the local-only
        // fragment appended.
        return DatabaseHelper.queryNumEntries(getDb(), TABLE_NAME, STRUCTURE_ID + " = ? AND " + IS_LOCAL_CLAUSE,
                new String[]{structureId.toString()});
    }

    /**
     * Returns the first document matching structure, version and task, with no isLocal filter. The
     * result is null when getDb() gives no database or nothing matches. All three arguments are
     * bound as strings, so structureId and taskId must not be null.
     */
    public Document findByStructureAndTask(Long structureId, int structureVersion, Long taskId) {
        Document result = null;

        SQLiteDatabase db = getDb();
        if (db != null) {
            String sql = "SELECT * FROM " + getTableName()
                    + " WHERE " + STRUCTURE_ID + " = ? AND "
                    + "structure_version = ? AND task_id = ?";
            Cursor cursor = getDb().rawQuery(sql, new String[]{
                    structureId.toString(), String.valueOf(structureVersion), taskId.toString()});
            if (cursor.moveToFirst()) {
                result = fromCursor(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /***********************************************************************************************
     * LOCAL MANIPULATION WITH DETAILED DOCUMENTS
     **********************************************************************************************/

    public List<Document> findDetails(Long documentId) {
        // Every document linked as a detail of this master. Unlike the two variants below, this
        // one does not skip relation rows whose deleted_at is set.
        Cursor cursor = getDb().query(getTableName(), null,
                "_id IN (SELECT detail_document_id FROM document_relations WHERE master_document_id = ?)",
                new String[]{documentId.toString()}, null, null, null);
        return allFromCursor(cursor);
    }

    public List<Document> findDetailsRelationId(Long documentId, Long structureRelationId) {
        // Details of one master through one structure relation, ignoring relation rows with
        // deleted_at set. structureRelationId is unboxed by the cast, so it must not be null.
        Cursor cursor = getDb().query(getTableName(), null,
                "_id IN (SELECT detail_document_id FROM document_relations " +
                        "WHERE master_document_id = ? AND structure_relation_id = ? " +
                        " AND deleted_at IS NULL)",
                new String[]{documentId.toString(), String.valueOf((long) structureRelationId)}, null, null, null);
        return allFromCursor(cursor);
    }

    public List<Document> findDetails(Long documentId, Long fieldId) {
        // Details reached through any structure relation that structure_field_relations ties to
        // the given field, ignoring soft-deleted relation rows. A null document or field id is
        // bound as "-1" instead of causing a NullPointerException.
        Cursor cursor = getDb().query(getTableName(), null,
                "_id IN (SELECT detail_document_id FROM document_relations " +
                        "WHERE master_document_id = ? " +
                        "AND structure_relation_id IN ( SELECT relation_id from structure_field_relations where structure_field_id = ? ) " +
                        "AND deleted_at IS NULL" +
                        ")",
                new String[]{documentId != null ? documentId.toString() : "-1", fieldId != null ? String.valueOf(fieldId) : "-1"},
                null, null, null);
        return allFromCursor(cursor);
    }

    /**
     * Runs one count query per structure relation and adds the results, counting only relation
     * rows without deleted_at. An empty list gives 0. documentId and each relation id must not be
     * null.
     */
    public long countDetails(Long documentId, List<StructureRelation> relations) {
        int count = 0;
        for (StructureRelation relation : relations) {
            count += DatabaseHelper.queryNumEntries(getDb(), TABLE_NAME, "_id IN " +
                            "(SELECT detail_document_id FROM document_relations " +
                            "WHERE master_document_id = ? AND structure_relation_id = ?" +
                            " AND deleted_at IS NULL)",
                    new String[]{documentId.toString(), relation.getId().toString()});
        }
        return count;
    }

    /**
     * Collects the hierarchy of a fully detailed document.
     *
     * @param parentDoc  Document which is parent of others, too.
     * @param details    List of all documents that are directly or indirectly linked to the parent.
     * @param relations List of all relations that are directly or indirectly linked to the parent.
     */
    public void collectDetails(Document parentDoc, List<Document> details, List<DocumentRelation> relations) {
        // Starts the walk at level 0, so the root itself is at level 0. Both lists are filled in
        // place and may already hold entries; their contains checks rely on the equals of Document
        // and DocumentRelation.
        collectDetailsRecursive(parentDoc, details, relations, 0);
    }

    /**
     * Called recursively to assemble a {@link Document}'s subdocument hierarchy.
     */
    private void collectDetailsRecursive(Document parentDoc, List<Document> details,
                                         List<DocumentRelation> relations, int level) {
        // Depth-first walk over the master-to-detail relations. Each document is added to details
        // before its children are looked at. A document at level 15 is still added, but its own
        // details are not explored. A relation is recorded even when its detail was already
        // collected, so every link between collected documents ends up in relations. The
        // details.contains check stops cycles and documents reached by two paths from being walked
        // twice. A relation whose detail row no longer exists is skipped and not recorded. For
        // example, a chain A to B to C gives details [A, B, C] and relations [A-B, B-C].
        if (parentDoc == null) {
            return;
        }

        details.add(parentDoc);
        // No more than 15 levels deep.
        if (level >= 15L) {
            Timber.e("Collection reached level: 15");
            return;
        }

        DocumentRelationDAO relationDAO = DocumentRelationDAO.getInstance();
        // Only relations where the current document is the master are followed, so the walk never
        // goes up to a document's masters.
        List<DocumentRelation> childRelations = relationDAO.findByMaster(parentDoc.getId());
        for (DocumentRelation relation : childRelations) {
            // relation already collected
            if (relations.contains(relation)) {
                continue;
            }

            Document detailDoc = findByPrimaryKey(relation.getDetailDocumentId());
            if (detailDoc == null) {
                continue;
            }

            relations.add(relation);

            if (!details.contains(detailDoc)) {
                collectDetailsRecursive(detailDoc, details, relations, level + 1);
            }
        }
    }

    /**
     * Returns each submission number used by more than one row, across local and remote rows
     * alike. The values 0 and -1 are ignored. For example, numbers 5, 5, 7 and 0, 0 give ["5"].
     * The list is never null and is empty when there are no duplicates.
     */
    public @NonNull
    List<String> findSubmissionNumberDuplicates() {
        List<String> result = new ArrayList<>();

        Cursor cursor = getDb().rawQuery(
                "SELECT submission_number, COUNT(*) count " +
                        "FROM documents " +
                        "WHERE submission_number != -1 " +
                        "AND submission_number != 0 " +
                        "GROUP BY submission_number " +
                        "HAVING count > 1",
                null
        );

        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /***********************************************************************************************
     * LOCAL MANIPULATION W/ DETAILED DOCUMENTS + SAVES IMAGES
     **********************************************************************************************/

    public Document createDocument(Long structureId, int structureVersion) throws IllegalArgumentException {
        // Inserts the document first, because each Line is built with document.getId(), which
        // create must have filled in. The start state comes from the StructureRepository obtained
        // through Koin.
        Document document = new Document();
        document.setStructureId(structureId);
        document.setStructureVersion(structureVersion);
        StructureRepository structureRepository = KoinJavaComponent.get(StructureRepository.class);
        document.setCurrentState(structureRepository.getStartState(structureId));
        create(document); // insert new doc

        List<StructureField> structureFields = StructureFieldDAO.getInstance()
                .findAllByStructureIdAndVersion(structureId, structureVersion);
        // Lines are created from the last field to the first.
        Line line;
        StructureField structureField;
        for (int iStructureField = structureFields.size() - 1; iStructureField >= 0; iStructureField--) {
            structureField = structureFields.get(iStructureField);
            line = new Line(document.getId(), structureField.getId());
            // Each line starts with the field's prefill value, which may be null.
            line.setValue(structureField.getPrefillValue());
            LineDAO.getInstance().create(line);
        }

        // Fails if the structure has no active field.
        if (structureFields.isEmpty()) {
            delete(document.getId());
            throw new IllegalArgumentException(BaseApplication.getInstance().getString(R.string.doc_no_active_field_error));
        }

        // Reached only on success: records an analytics event with the device id and logs the new
        // uuid with its structure id and version.
        Answers.getInstance().logCustom(new CustomEvent("Nouvelle Fiche").putCustomAttribute("User", Settings.getInstance().getDeviceId()));
        ElvotiaAirEvents.INSTANCE.log("NEW_SUBMISSION", document.getUuid() + " --> structureId = " + structureId + " - structureVersion = " + structureVersion);
        return document;
    }

    /**
     * Closes a file without throwing a checked exception.
     *
     * @param stream can safely be null.
     */
    private void closeQuietly(FileInputStream stream) {
        // Only the input stream is closed here. A close failure is logged and swallowed, so the
        // finally blocks that call this cannot throw.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Creates a copy of a document with its lines, their files and its details.
     */
    public @Nullable
    Document createFromDocument(Document previousDocument) {
        // With no source there is nothing to clone.
        if (previousDocument == null) {
            return null;
        }

        // 1. INITIALIZE
        Document newDocument = new Document();
        // Only these header fields are carried over. Uuid, task id, status, timestamps and
        // submission numbers are not copied, so the clone keeps whatever a new Document has.
        newDocument.setStructureId(previousDocument.getStructureId());
        newDocument.setStructureVersion(previousDocument.getStructureVersion());
        newDocument.setDescription(previousDocument.getDescription());
        newDocument.setClientName(previousDocument.getClientName());
        newDocument.setSiteName(previousDocument.getSiteName());
        newDocument.setClientId(previousDocument.getClientId());
        newDocument.setSiteId(previousDocument.getSiteId());
        newDocument.setLatitude(previousDocument.getLatitude());
        newDocument.setLongitude(previousDocument.getLongitude());
        newDocument.setNbNfcScansValidated(previousDocument.getNbNfcScansValidated());
        newDocument.setRepresentation(previousDocument.getRepresentation());
        newDocument.setTitle(previousDocument.getTitle());
        newDocument.setCurrentState(previousDocument.getCurrentState());
        // The new row is inserted before any line is built, because every new Line needs
        // newDocument.getId().
        create(newDocument); // insert new doc

        // 2. CLONE LINES
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(previousDocument.getStructureId(), previousDocument.getStructureVersion());
        List<String> copyableFields;
        try {
            copyableFields = structure.getStructureSettings().getCloneableFields();
        } catch (IOException e) {
            Timber.e(e);
            copyableFields = null;
        }
        // An empty list means "clone everything". A non-empty list limits cloning to the field and
        // relation names it contains. For example, ["photo"] copies only the values of the field
        // named photo and the relations named photo.
        if (copyableFields == null) {
            copyableFields = new ArrayList<>(0);
        }

        // One new line is built for every field of the structure version, in position order, even
        // when its value is not copied. The clone therefore always has a complete set of lines.
        Cursor cursorToLink = getDb().rawQuery(
                "SELECT * FROM structure_fields" +
                        " WHERE structure_id = ?" +
                        " AND version = ?" +
                        " ORDER BY position",
                new String[]{previousDocument.getStructureId().toString(),
                        String.valueOf(previousDocument.getStructureVersion())});
        if (cursorToLink.moveToFirst()) {
            do {
                StructureField structureField = StructureFieldDAO.getInstance().fromCursor(cursorToLink);
                Line newDocumentLine = new Line(newDocument.getId(), structureField.getId());
                // Auto-fill fields start from their prefill value. If the field is also copyable
                // and the previous document has a line for it, that prefill is overwritten by the
                // copied value.
                if (structureField.isAutoFill()) {
                    newDocumentLine.setValue(structureField.getPrefillValue());
                }
                if(copyableFields.isEmpty() || copyableFields.contains(structureField.getName())) {
                    // The first line of the previous document for this field is copied.
                    for (Line previousDocumentLine : LineDAO.getInstance().findByDocumentId(previousDocument.getId())) {
                        if (previousDocumentLine.getStructureFieldId().equals(structureField.getId())) {
                            String previousValue = previousDocumentLine.getValue();

                            newDocumentLine.setValue(previousValue);
                            newDocumentLine.setLabel(previousDocumentLine.getLabel());

                            // File copying happens only for non-empty values. An empty value has
                            // already been copied as is.
                            if (!TextUtils.isEmpty(previousValue)) {
                                String documentImageFilePath = null;

                                if (structureField.isImageType()) {
                                    JSONArray oldJsonArray;
                                    JSONArray copiedJsonArray;

                                    // Rewrites the json image array so that each image gets its own copy.
                                    try {
                                        // The value is a JSON array of objects with "filepath" and
                                        // "comment". Each image gets a new path from
                                        // generateImagePath and a byte copy. An entry whose copy
                                        // throws IOException is logged and left out of the new
                                        // array. For example, three images with the second
                                        // unreadable give a two-entry array. Malformed JSON clears
                                        // the line's value instead.
                                        oldJsonArray = new JSONArray(previousValue);
                                        copiedJsonArray = new JSONArray();

                                        for (int jj = 0; jj < oldJsonArray.length(); jj++) {
                                            // Copies image to a new unique file.
                                            documentImageFilePath = IOUtils.generateImagePath();

                                            String oldPath = oldJsonArray.getJSONObject(jj).getString("filepath");
                                            String oldComent = oldJsonArray.getJSONObject(jj).optString("comment");

                                            File oldImage = new File(oldPath);
                                            File newImage = new File(documentImageFilePath);
                                            FileInputStream in = null;
                                            try {
                                                newImage.createNewFile();
                                                in = new FileInputStream(oldImage);
                                                FileOutputStream out = new FileOutputStream(newImage);
                                                FileHelper.copyFile(in, out);

                                                // Adds the new file path to the new json.
                                                JSONObject newJsonCopy = new JSONObject();
                                                newJsonCopy.put("filepath", documentImageFilePath);
                                                newJsonCopy.put("comment", oldComent);
                                                copiedJsonArray.put(newJsonCopy);
                                            } catch (IOException e) {
                                                Timber.e(e);
                                            } finally {
                                                closeQuietly(in);
                                            }
                                        }
                                        newDocumentLine.setValue(copiedJsonArray.toString());
                                    } catch (JSONException e) {
                                        Timber.i(e);

                                        // The previous value is not mapped to the new line.
                                        newDocumentLine.setValue(null);
                                    }

                                    // The document's own image path is set only once, by the first
                                    // image field that gets here. It takes documentImageFilePath,
                                    // which holds the path generated for the last entry of this
                                    // field's array. It stays null if that array was empty.
                                    if (TextUtils.isEmpty(newDocument.getImageFilePath())) {
                                        newDocument.setImageFilePath(documentImageFilePath);
                                    }
                                }

                                // A signature value is a single file path rather than JSON. On a
                                // failed copy the partly created file is deleted and the line's
                                // value becomes null.
                                if (structureField.isSignatureType()) {
                                    // Generates the clone file and the reference.
                                    documentImageFilePath = IOUtils.generateImagePath();
                                    File oldImage = new File(previousValue);
                                    File newImage = new File(documentImageFilePath);
                                    FileInputStream in = null;
                                    try {
                                        newImage.createNewFile();
                                        in = new FileInputStream(oldImage);
                                        FileOutputStream out = new FileOutputStream(newImage);
                                        FileHelper.copyFile(in, out);
                                    } catch (IOException e) {
                                        Timber.e(e);
                                        newImage.delete();
                                        documentImageFilePath = null;
                                    } finally {
                                        closeQuietly(in);
                                    }

                                    newDocumentLine.setValue(documentImageFilePath);
                                }

                                if(structureField.isAttachedFile()) {
                                    // Copies each attached file to a new file
                                    try {
                                        // The value is a JSON array of file paths. Each file is
                                        // copied to a path from generateAttachedFilePath that
                                        // keeps the original file name. Failed copies are logged
                                        // and left out, and malformed JSON clears the line's
                                        // value.
                                        JSONArray oldJsonArray = new JSONArray(previousValue),
                                                  copiedJsonArray = new JSONArray();

                                        for (int jj = 0; jj < oldJsonArray.length(); jj++) {
                                            String oldPath = oldJsonArray.getString(jj);

                                            // New attached file path root
                                            File oldAttachedFile = new File(oldPath);
                                            String newAttachedFilePath = IOUtils.generateAttachedFilePath(structureField, oldAttachedFile.getName());

                                            // Creates the physical file and copy the previous one
                                            File newAttachedFile = new File(newAttachedFilePath);
                                            FileInputStream in = null;
                                            try {
                                                newAttachedFile.createNewFile();
                                                in = new FileInputStream(oldAttachedFile);
                                                FileOutputStream out = new FileOutputStream(newAttachedFile);
                                                FileHelper.copyFile(in, out);

                                                // Rewrites the JSON with the copied file
                                                copiedJsonArray.put(newAttachedFilePath);

                                            } catch (IOException e) {
                                                Timber.e(e);
                                            } finally {
                                                closeQuietly(in);
                                            }
                                        }
                                        newDocumentLine.setValue(copiedJsonArray.toString());
                                    } catch (JSONException e) {
                                        Timber.i(e);

                                        // The previous value is not mapped to the new line.
                                        newDocumentLine.setValue(null);
                                    }
                                }
                            }

                            break;
                        }
                    }
                }

                // The line is inserted whether or not anything was copied into it.
                LineDAO.getInstance().create(newDocumentLine);
            } while (cursorToLink.moveToNext());
        }
        cursorToLink.close();
        // Writes the image path set during line cloning, since the row was first inserted before
        // that path was known.
        update(newDocument);

        // 3. CLONE DETAILS
        for (DocumentRelation documentRelation : DocumentRelationDAO.getInstance().findByMaster(previousDocument.getId())) {
            StructureRelation relation = StructureRelationDAO.getInstance().findByPrimaryKey(documentRelation.getStructureRelationId());
            // Only the cloneable relations are copied
            if (copyableFields.isEmpty() || copyableFields.contains(relation.getName())) {
                // The detail may be missing. createFromDocument(null) then returns null, and no
                // link is created in either branch.
                Document previousSubDoc = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());

                Document newSubDoc;
                // A non-select relation gets its own deep copy of the detail, made by recursion
                // and then marked SAVED. A select relation links the clone to the same existing
                // detail document.
                if (!relation.isSelect()) {
                    newSubDoc = createFromDocument(previousSubDoc);
                    if (newSubDoc != null) {
                        newSubDoc.setStatus(Document.DocumentStatusEnum.SAVED);
                        update(newSubDoc);
                    }
                } else {
                    newSubDoc = previousSubDoc;
                }

                if (newSubDoc != null) {
                    DocumentRelation newLink = new DocumentRelation(newDocument.getId(), newSubDoc.getId(), documentRelation.getStructureRelationId());
                    // Supports are handled only for a relation with a positive support id. The new
                    // link then points to a support owned by the new document.
                    if (documentRelation.getSupportId() != null && documentRelation.getSupportId() > 0) {
                        // Copy of the support of the relation.
                        StructureFieldRelations structureFieldRelations = StructureFieldRelationsDAO.getInstance().findFirstByField("relation_id", String.valueOf(documentRelation.getStructureRelationId()));
                        Support oldSupport = SupportDAO.getInstance().findByPrimaryKey(documentRelation.getSupportId());

                        // Looks for a support already made for the new document.
                        SupportDAO supportDAO = SupportDAO.getInstance();
                        long masterId = newDocument.getId();
                        long sfId = structureFieldRelations.getSfId();
                        int level = oldSupport.getLevel();
                        // Looks for a support already created for the new document with the same
                        // field and level. Several cloned relations that shared one support then
                        // share one copy instead of each duplicating the image.
                        Cursor supportCursor = supportDAO.getDb().query("support",
                                new String[]{"_id", "source", "level", "name", "sf_id", "master_id", "tiles", "uuid"},
                                "master_id = ? AND sf_id = ? AND level = ?",
                                new String[]{String.valueOf(masterId), String.valueOf(sfId), String.valueOf(level)},
                                null, null, null);
                        Support newSupport;
                        if (supportCursor.getCount() > 0) {
                            // A fresh cursor sits before the first row, so moveToNext lands on the
                            // first match.
                            supportCursor.moveToNext();
                            newSupport = supportDAO.fromCursor(supportCursor);
                        } else {
                            newSupport = null;
                        }
                        supportCursor.close();

                        if (newSupport == null) {
                            // Duplicates the old support with a copy of its image and new tiles.
                            String supportUuid = java.util.UUID.randomUUID().toString();
                            File tmpTileFile = new File(IOUtils.getTmpTileFileName());
                            try {
                                FileUtils.copyFile(new File(oldSupport.getImgSource()), tmpTileFile);
                            } catch (IOException e) {
                                Timber.e(e, "IOException while duplicate");
                            }
                            File tilesImage = ImageUtils.generateTiles(supportUuid, tmpTileFile.getAbsolutePath());
                            Support duplicatedSupport = new Support();
                            duplicatedSupport.setUuid(supportUuid);
                            duplicatedSupport.setTilesSource(IOUtils.getTilesFilesDir() + File.separator + supportUuid);
                            duplicatedSupport.setImgSource(tilesImage.getPath());
                            duplicatedSupport.setLevel(oldSupport.getLevel());
                            duplicatedSupport.setName(oldSupport.getName());
                            // The duplicate is inserted before its master and field ids are set.
                            // The createOrUpdate below writes them, and that same call also covers
                            // a support found by the lookup.
                            SupportDAO.getInstance().create(duplicatedSupport);
                            duplicatedSupport.setMasterId(newDocument.getId());
                            duplicatedSupport.setSfId(structureFieldRelations.getSfId());
                            newSupport = duplicatedSupport;
                        }
                        SupportDAO.getInstance().createOrUpdate(newSupport);
                        // The new link keeps the support index and x/y position of the original.
                        // It is marked not uploaded because it points to a new support.
                        newLink.setSupportIndex(documentRelation.getSupportIndex());
                        newLink.setSupportId(newSupport.getId());
                        newLink.setUploaded(false);
                        newLink.setX(documentRelation.getX());
                        newLink.setY(documentRelation.getY());
                    }
                    // The count is copied only for countable relations and keeps the link's
                    // default otherwise.
                    if (relation.isCountable()) {
                        newLink.setCount(documentRelation.getCount());
                    }
                    DocumentRelationDAO.getInstance().create(newLink);
                }
            }
        }
        // One counter broadcast per call. Recursive clones of details each send their own.
        BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance());

        return newDocument;
    }

    /**
     * Deletes a document with its lines and the relations of which it is the master.
     *
     * @param docId id of the document.
     * @return the result of the base deletion, 0 if the document doesn't exist.
     */
    @Override
    public int delete(Long docId) {
        // Returns 0 without logging or broadcasting when no row has this id.
        Document doc = findByPrimaryKey(docId);
        if (doc == null) {
            return 0;
        }

        ElvotiaAirEvents.INSTANCE.log("SUBMISSION_DELETE", "Delete submission: " + doc.getUuid());

        // 1. delete its lines
        LineDAO lineDAO = LineDAO.getInstance();
        // Lines go first, then relations where this document is the master, then the row itself.
        // Relations where it is a detail, and the detail documents, are left in place;
        // deleteWithDetails handles those.
        for (Line removableLine : lineDAO.findByDocumentId(docId)) {
            lineDAO.delete(removableLine);
        }

        // 2. delete its relations
        DocumentRelationDAO relationDAO = DocumentRelationDAO.getInstance();
        for (DocumentRelation documentRelation : relationDAO.findByMaster(docId)) {
            relationDAO.delete(documentRelation.getId());
        }

        // The base deletion's count is returned after the counter broadcast.
        int deletedCount = super.delete(docId);
        BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance());

        return deletedCount;
    }

    /**
     * Deletes the document of this id with its details, if it exists.
     */
    public void deleteWithDetails(Long documentId) {
        // Does nothing when no document has this id.
        Document document = findByPrimaryKey(documentId);
        if (document != null) {
            deleteWithDetails(document);
        }
    }

    /**
     * Deletes a document's lines, its detail relations and the details no longer linked to a master.
     */
    public void deleteWithDetails(Document document) {
        // The root's lines are deleted here. Its row and the details are then removed through
        // delete(), which also clears their remaining lines and master relations.
        LineDAO lineDAO = LineDAO.getInstance();
        for (Line removableLine : lineDAO.findByDocumentId(document.getId())) {
            lineDAO.delete(removableLine);
        }

        List<Document> details = new ArrayList<>();
        List<DocumentRelation> relations = new ArrayList<>();
        // details includes the root itself, so the root goes through the same "still linked?"
        // check as its details.
        collectDetails(document, details, relations);

        DocumentRelationDAO relationDAO = DocumentRelationDAO.getInstance();
        // Every relation found in the hierarchy is removed, including links to details that
        // another master also uses.
        for (DocumentRelation relation : relations) {
            relationDAO.delete(relation.getId());
        }

        // Documents that are no detail of any relation anymore are deleted.
        for (Document detail : details) {
            // A detail survives if a relation outside this hierarchy still names it. For example,
            // with A to B and C to B, deleting A removes A-B, but C-B still exists, so B is kept.
            if (relationDAO.findAllByField("detail_document_id", String.valueOf(detail.getId()), null).isEmpty()) {
                getInstance().delete(detail.getId());
            }
        }
    }

    /**
     * Writes only the submission_number column, without changing updated_at.
     */
    public void updateWithSubmissionNumber(long submissionNumber, long documentId) {
        ContentValues values = new ContentValues();
        values.put(DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER, submissionNumber);
        getDb().update(getTableName(), values, "_id = ?", idArgs(documentId));
    }

    /**
     * Writes only number_in_structure, without changing updated_at.
     */
    public void updateWithNumberInStructure(long numberInStructure, long documentId) {
        ContentValues values = new ContentValues();
        values.put(DOCUMENT_MODEL_KEY_NUMBER_IN_STRUCTURE, numberInStructure);
        getDb().update(getTableName(), values, "_id = ?", idArgs(documentId));
    }

    /**
     * All updates run in one transaction, and each one also stamps updated_at. A null or empty id
     * list opens no transaction. If any update throws, transactionSuccessfull is skipped before
     * endTransaction runs in finally.
     */
    public void updateWithIds(String setClause, String valueString, List<Long> documentIds) {
        if (documentIds != null && !documentIds.isEmpty()) {
            database.beginTransaction();
            try {
                for (Long id : documentIds) {
                    updateWithId(setClause, valueString, id, true);
                }
                database.transactionSuccessfull();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * setClause is used as the column name, and valueString is stored as that column's string
     * value. With isSettingDate, updated_at is set to the current time in UTC milliseconds.
     */
    public void updateWithId(String setClause, String valueString, long documentId, boolean isSettingDate) {
        ContentValues values = new ContentValues();
        values.put(setClause, valueString);
        if (isSettingDate) {
            values.put(UPDATED_AT, new UTCDate(System.currentTimeMillis()).getUTCTimeInMillis());
        }
        getDb().update(getTableName(), values, "_id = ?", idArgs(documentId));
    }

    public void updateWithServerUpdatedAt(Document incomingDocument) {
        // Writes every column from values(Document) over the row with the same id. Dates that are
        // null on the incoming document are left out of the values, so their stored values stay.
        getDb().update(getTableName(), values(incomingDocument), "_id = ?", idArgs(incomingDocument.getId()));

        // representation and title
        incomingDocument.fillRepresentationAndTitle(null);
    }

    /***********************************************************************************************
     * UPLOAD
     **********************************************************************************************/

    /**
     * Returns the ids of the saved local documents (status 1).
     */
    public List<Long> findSavedDocumentIds() {
        // Returns null if rawQuery gives no cursor; otherwise it returns a list, possibly empty.
        // The cursor is closed in finally even if reading fails.
        List<Long> result = null;
        SQLiteDatabase db = getDb();
        Cursor cursor = db.rawQuery(SAVED_IDS_QUERY, null);
        if (cursor != null) {
            try {
                result = new ArrayList<>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the ids of the uploading local documents (status 2).
     */
    public @NonNull
    List<Long> getUploadingDocuments() throws IllegalStateException {
        // Returns an empty list rather than null when getDb() gives no database.
        List<Long> result = new ArrayList<>();
        if (getDb() != null) {
            Cursor cursor = getDb().rawQuery(UPLOADING_IDS_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    public int getPagesCount(Long documentId) {
        int count = 1;
        // Counts pages as the highest page_number among the fields of the document's lines, plus
        // one. Fields on pages 0 to 2 give 3. A document with no lines gets a NULL MAX, which
        // getInt reads as 0 on SQLite cursors.
        Cursor cursor = getDb().rawQuery("SELECT MAX(sf.page_number)+1 FROM lines l " +
                "JOIN structure_fields sf ON l.structure_field_id = sf._id " +
                "WHERE document_id = ?", new String[]{String.valueOf(documentId)});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Returns the ids of the uploaded local documents (status 3).
     */
    public List<Long> findUploadedIds() {
        // Same shape as the other id queries, but with no null check on the cursor.
        Cursor cursor = getDb().rawQuery(UPLOADED_IDS_QUERY, null);
        List<Long> result = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes the empty documents (status 7).
     */
    public void purgeEmptyDocs() {
        // Each empty document goes through delete(), so its lines and master relations go too, and
        // a counter broadcast is sent for each one. A RuntimeException stops the purge partway
        // through and is only logged, so the caller is never told.
        try {
            Cursor cursor = getDb().rawQuery("SELECT _id FROM documents WHERE " + STATUS + " = 7", null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        delete(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            Timber.w(e, e.getClass().getName() + " while purgeEmptyDocs");
        }
    }

    /**
     * False when getDb() gives no database or no row has this uuid with the assigned flag set.
     * Local and remote rows are both checked.
     */
    public boolean isAssignedToMe(String documentUUID) {
        SQLiteDatabase db = getDb();
        boolean assignedStatus = false;
        if (db != null) {
            Cursor cursor = getDb().rawQuery("SELECT _id FROM " + TABLE_NAME + " WHERE " +
                    IS_ASSIGNED_TO_ME + " = 1 AND " + UUID + " = ?", new String[]{documentUUID});
            assignedStatus = cursor.moveToFirst();

            cursor.close();
        }
        return assignedStatus;
    }

    public @NonNull
    List<Document> getAssignedDocuments() {
        // Returns documents that are both assigned to this user and saved on the server, or an
        // empty list without a database.
        List<Document> assignedDocs = new ArrayList<>();
        if (getDb() != null) {
            Cursor cursor = getDb().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " +
                            IS_ASSIGNED_TO_ME + " = 1 AND " + SAVED_ON_SERVER + " = 1",
                    null);
            if (cursor.moveToFirst()) {
                do {
                    Document doc = fromCursor(cursor);
                    assignedDocs.add(doc);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return assignedDocs;
    }

    /**
     * Returns rows with status 4 that are not saved on the server. The isSearchResult column plays
     * no part in the filter.
     */
    public List<Document> findSearchDocuments() {
        List<Document> result = new ArrayList<>();
        Cursor cursor = getDb().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " +
                STATUS + " = 4 AND " + SAVED_ON_SERVER + " = " + 0, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Each id loses its lines and then its row through super.delete, skipping this class's delete.
     * Relations where the document is master are left, and no per-document event is logged. Only
     * one counter broadcast is sent, at the end.
     */
    public void deleteByIds(List<Long> ids) {
        LineDAO lineDAO = LineDAO.getInstance();
        for (Long id : ids) {
            // 1. Delete lines
            for (Line line : lineDAO.findByDocumentId(id)) {
                lineDAO.delete(line);
            }
            super.delete(id);
        }
        BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance());
    }

    public int getAllCount() {
        // Counts every row the top-level query returns, with no ordering and no extra filter.
        Cursor cursor = findTopLevelSubmissionsCursor(null, "");
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * Uses this class's findAllByField, so only local rows with the BROADCAST ordinal are deleted.
     * Each delete broadcasts, and the finally block sends one more broadcast even when the
     * transaction fails.
     */
    public void deleteAllBroadcastSubmissions() {
        database.beginTransaction();
        try {
            int res = 0;
            List<Document> documents = findAllByField(STATUS, String.valueOf(Document.DocumentStatusEnum.BROADCAST.ordinal()), null);

            for (Document document : documents) {
                res += delete(document.getId());
            }
            Timber.d("deleteAllBroadcastSubmissions : "+res);
            database.transactionSuccessfull();
        } finally {
            database.endTransaction();
            BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance());
        }
    }

    /***********************************************************************************************
     * MAPPING
     **********************************************************************************************/
    @Override
    public Document fromCursor(Cursor cursor) {
        // Columns are looked up by name, so any cursor with the documents columns works, including
        // SELECT * and SELECT d.*. A NULL timestamp column reads as 0 through getLong and gives a
        // UTCDate of 0 rather than null.
        Document document = new Document();
        document.setId(CursorUtils.extractLongOrNull(cursor, "_id"));
        document.setUuid(cursor.getString(cursor.getColumnIndex(UUID)));
        document.setCreatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("created_at"))));
        document.setUpdatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex(UPDATED_AT))));
        document.setServerCreatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("server_created_at"))));
        document.setServerUpdatedAt(new UTCDate(cursor.getLong(cursor.getColumnIndex("server_updated_at"))));
        document.setTaskId(CursorUtils.extractLongOrNull(cursor, "task_id"));
        document.setStructureId(CursorUtils.extractLongOrNull(cursor, STRUCTURE_ID));
        document.setStructureVersion(CursorUtils.extractIntOrZero(cursor, "structure_version"));
        document.setLatitude(CursorUtils.extractDoubleOrNull(cursor, "latitude"));
        document.setLongitude(CursorUtils.extractDoubleOrNull(cursor, "longitude"));
        document.setNbNfcScansValidated(CursorUtils.extractIntOrZero(cursor, "nfc_scans"));
        // The stored status is used as an index into the enum constants. A stored 7 becomes the
        // eighth constant, so reordering the enum changes the meaning of existing rows. A NULL or
        // out-of-range status throws here.
        document.setStatus(Document.DocumentStatusEnum.values()[CursorUtils.extractIntegerOrNull(cursor, STATUS)]);
        document.setType(CursorUtils.extractIntOrZero(cursor, TYPE));
        document.setSentAt(new UTCDate(cursor.getLong(cursor.getColumnIndex(SENT_AT))));
        document.setLastErrorMessage(cursor.getString(cursor.getColumnIndex(ERROR_MESSAGE)));
        document.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        document.setRepresentation(cursor.getString(cursor.getColumnIndex("representation")));
        document.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        document.setImageFilePath(cursor.getString(cursor.getColumnIndex("image_file_path")));
        document.setLocal(CursorUtils.extractBoolean(cursor, "isLocal"));
        document.setSearchResult(CursorUtils.extractBoolean(cursor, "isSearchResult"));
        document.setSavedOnServer(CursorUtils.extractBoolean(cursor, SAVED_ON_SERVER));
        document.setReference(CursorUtils.extractBoolean(cursor, "isRef"));
        document.setAssignedToMe(CursorUtils.extractBoolean(cursor, IS_ASSIGNED_TO_ME));
        document.setRequireTagToSubmit(CursorUtils.extractBoolean(cursor, "istagRequired"));
        document.setRequireCompleteToSubmit(CursorUtils.extractBoolean(cursor, "isCompleteRequired"));
        document.setTagId(CursorUtils.extractStringOrNull(cursor, "tag_id"));
        document.setSubmissionNumber(CursorUtils.extractLongOrNull(cursor, DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER));
        document.setNumberInStructure(CursorUtils.extractLongOrNull(cursor, DOCUMENT_MODEL_KEY_NUMBER_IN_STRUCTURE));
        document.setChannels(CursorUtils.extractStringOrNull(cursor, "channels"));
        document.setTriggerId(CursorUtils.extractStringOrNull(cursor, "trigger_id"));
        document.setCurrentState(CursorUtils.extractStringOrNull(cursor, CURRENT_STATE));
        document.setAssignedUserId(CursorUtils.extractLongOrNull(cursor, "assigned_user_id"));
        return document;
    }

    /**
     * RAW QUERIES
     **/
    public Cursor findTopLevelSubmissionsCursor(String orderBy, String whereClause) {
        // Builds a raw query over top-level structures, matched on both id and version. It keeps
        // only type 0 rows whose status is not 7. A task document is kept only if its start and
        // end task fields both have a line with a value; for example, a set start and an empty end
        // exclude it. whereClause and orderBy are inserted as raw SQL. The caller must close the
        // cursor.
        final String SEARCH_MEMBER = TextUtils.isEmpty(whereClause) ? "" : "AND " + whereClause + " ";

        // DISTINCT drops duplicate rows that the two line joins produce when several lines share a
        // start or end field.
        String query = "SELECT distinct d.* " +
                "FROM documents AS d " +
                "INNER JOIN structures AS s " +
                "ON d.structure_id = s._id and d.structure_version = s.version and top_level = 1 " +
                "LEFT OUTER JOIN lines AS l_start ON l_start.structure_field_id = s.start_task_field AND l_start.document_id = d._id " +
                "LEFT OUTER JOIN lines AS l_end ON l_end.structure_field_id = s.end_task_field AND l_end.document_id = d._id " +
                "WHERE d.type = 0 AND d.status != 7 " +
                SEARCH_MEMBER +
                "AND (d.task_id IS NULL OR (d.task_id IS NOT NULL AND l_start.value IS NOT NULL AND l_end.value IS NOT NULL)) " +
                (orderBy != null ? "ORDER BY " + orderBy : "");
        return getDb().rawQuery(query, null);
    }

    public Cursor findTopLevelSubmissionsCursorWithSearch(String orderBy, String keyword, String whereClause) {
        // The keyword is wrapped in % and quoted with sqlEscapeString. Any % or _ inside it still
        // acts as a LIKE wildcard. The OR stays inside the subquery, so "type = 0" and whereClause
        // apply to the documents. There is no isLocal or status filter here.
        final String SEARCH_MEMBER = "_id IN "+
                "(SELECT document_id "+
                "FROM lines "+
                "WHERE "+
                "value LIKE "+
                DatabaseUtils.sqlEscapeString("%" + keyword + "%")+
                " OR "+
                "label LIKE "+
                DatabaseUtils.sqlEscapeString("%" + keyword + "%")+")"+
                " AND type = 0 ";

        return getDb().query(true, TABLE_NAME, null,
                SEARCH_MEMBER+(TextUtils.isEmpty(whereClause)?"":"AND "+whereClause),
                null, null, null, orderBy, null);
    }

    public List<Document> findSubmissionByStructures(@NonNull List<Structure> structures) {
        // Each structure id is bound to a placeholder. An empty list leaves out the WHERE, so
        // every document is returned, newest first by created_at.
        int size = structures.size();
        String[] structureIds = new String[size];

        for (int i = 0; i < structures.size(); i++) {
            Structure structure = structures.get(i);
            structureIds[i] = structure.getId().toString();
        }

        String query = TextUtils.concat("SELECT DISTINCT * FROM ",
                TABLE_NAME,
                structures.isEmpty()? "" :
                        " WHERE " + STRUCTURE_ID + " IN (" + DatabaseHelper.makePlaceholders(size) + ") ",
                "ORDER BY created_at DESC"
        ).toString();
        return allFromCursor(getDb().rawQuery(query, structureIds));
    }

    public List<Document> findSubmissionByStructuresFiltered(List<Structure> structures, String filter) {
        int size = structures.size();
        String[] structureIds = new String[size];
        for (int i = 0; i < structures.size(); i++) {
            Structure structure = structures.get(i);
            structureIds[i] = structure.getId().toString();
        }

        String lineFilter = "",
                queryParam = "";
        if (!TextUtils.isEmpty(filter)) {
            StringBuilder sb = new StringBuilder();
            // The filter is trimmed, and each space becomes %. "red car" gives "%red%car%", which
            // matches values or labels containing both words in that order. The text is escaped
            // with appendEscapedSQLString.
            DatabaseUtils.appendEscapedSQLString(sb, "%" + filter.trim().replaceAll(" ", "%") + "%");

            queryParam = sb.toString();
            lineFilter = " AND (" +
                    "lines.value like (" + queryParam + ")" +
                    " OR lines.label like (" + queryParam + ")" +
                    ") ";
        }

        // The inner join with lines means a document with no line is never returned, even without
        // a filter. DISTINCT leaves one row per document.
        final String query = new StringBuilder("SELECT DISTINCT documents.* FROM ").append(TABLE_NAME).append(", lines") // table lines is for the SEARCH
                .append(" WHERE ").append(STRUCTURE_ID).append(" IN (").append(DatabaseHelper.makePlaceholders(size)).append(")")
                .append(" AND lines.document_id = ").append(TABLE_NAME).append("._id")
                .append(lineFilter)
                .append(" order by created_at desc").toString();

        return allFromCursor(getDb().rawQuery(query, structureIds));
    }

    @Override
    public ContentValues values(Document document) {
        // _id is always put. On insert, a null id lets SQLite assign the INTEGER PRIMARY KEY.
        // Created, updated and server dates are added only when non-null, so an update keeps their
        // stored values. sent_at is always written, and null clears it.
        ContentValues values = new ContentValues();
        values.put("_id", document.getId());
        values.put(UUID, document.getUuid());
        values.put("task_id", document.getTaskId());
        values.put(STRUCTURE_ID, document.getStructureId());
        values.put("structure_version", document.getStructureVersion());
        if (document.getCreatedAt() != null)
            values.put("created_at", document.getCreatedAt().getUTCTimeInMillis());
        if (document.getUpdatedAt() != null) {
            values.put(UPDATED_AT, document.getUpdatedAt().getUTCTimeInMillis());
        }
        if (document.getServerCreatedAt() != null)
            values.put("server_created_at", document.getServerCreatedAt().getUTCTimeInMillis());
        if (document.getServerUpdatedAt() != null)
            values.put("server_updated_at", document.getServerUpdatedAt().getUTCTimeInMillis());
        values.put(SENT_AT, document.getSentAt() != null ? document.getSentAt().getUTCTimeInMillis() : null);
        values.put("latitude", document.getLatitude());
        values.put("longitude", document.getLongitude());
        // Stores the enum ordinal that fromCursor later indexes back into the enum constants;
        // status must not be null.
        values.put(STATUS, document.getStatus().ordinal());
        values.put(TYPE, document.getType());
        values.put("nfc_scans", document.getNbNfcScansValidated());
        values.put("image_file_path", document.getImageFilePath());
        values.put("description", document.getDescription());
        values.put("representation", document.getRepresentation());
        values.put("title", document.getTitle());
        values.put("client_name", document.getClientName());
        values.put("site_name", document.getSiteName());
        values.put("client_id", document.getClientId());
        values.put("site_id", document.getSiteId());
        values.put("isLocal", document.isLocal() ? 1 : 0);
        values.put("isSearchResult", document.isSearchResult() ? 1 : 0);
        values.put(SAVED_ON_SERVER, document.isSavedOnServer() ? 1 : 0);
        values.put("isRef", document.isReference() ? 1 : 0);
        values.put(IS_ASSIGNED_TO_ME, document.isAssignedToMe() ? 1 : 0);
        values.put("istagRequired", document.isRequireTagToSubmit() ? 1 : 0);
        values.put("isCompleteRequired", document.isRequireCompleteToSubmit() ? 1 : 0);
        values.put("tag_id", document.getTagId());
        values.put(DOCUMENT_MODEL_KEY_SUBMISSION_NUMBER, document.getSubmissionNumber());
        values.put(DOCUMENT_MODEL_KEY_NUMBER_IN_STRUCTURE, document.getNumberInStructure());
        values.put("channels", document.getChannels());
        values.put(ERROR_MESSAGE, document.getLastErrorMessage());
        values.put("trigger_id", document.getTriggerId());
        values.put(CURRENT_STATE, document.getCurrentState());
        values.put("assigned_user_id", document.getAssignedUserId());
        return values;
    }

    public List<Document> getDocumentsByStructureId(long id) {
        // The id is appended as a number. All rows of the structure are returned, local or not,
        // and cursorToList closes the cursor.
        Cursor cursor = getDb().query(getTableName(), null, STRUCTURE_ID + " = " + id, null, null, null, null);
        List<Document> documents = this.cursorToList(cursor);
        cursor.close();
        return documents;
    }

    public List<Document> getDocumentsByStructureId(long structureId, int version) {
        // Same as the single-id version, with the structure version also matched, so documents
        // saved under other versions are left out.
        Cursor cursor = getDb().query(getTableName(), null,
                STRUCTURE_ID + " = " + structureId +
                        " AND structure_version = " + version,
                null, null, null, null);
        return this.cursorToList(cursor);
    }
}
