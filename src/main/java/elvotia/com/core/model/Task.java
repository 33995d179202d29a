/*
 * Builds a task from a server JSON object, folds it into any stored task with the same elvotia_id,
 * imports its submission and submission model through the import service, and saves the result.
 * The constructor runs its steps in a fixed order: read the JSON fields, merge with storage,
 * import the working document, import the model document, then update the task row. The task and
 * its documents are tied through the task id written into each document and through documentId.
 * The status string drives isNew, isPending and isCompleted.
 */
package elvotia.com.core.model;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.dao.DAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.service.ImportSubmissionTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.util.UTCDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task received from the server, merged with any stored task that has the same elvotia_id. Its
 * working document and model document are imported along with it.
 */
public class Task extends AbstractModel {
    /**
     * Status values kept in status; isNew also treats the value read as new.
     */
    public static final String NEW = "active";
    public static final String PENDING = "in_progress";
    public static final String COMPLETED = "completed";
    private UTCDate createdAt;
    private UTCDate updatedAt;
    private UTCDate startDate;
    private UTCDate dueDate;
    private Integer duration;
    private Long delayBefore;
    private Long delayAfter;
    private Document modelDocument;
    private Long documentId;
    private Structure structure;

    private Document document;

    /**
     * Set only by mergeWithExisting, when the incoming start or due date differs from the stored
     * one; nothing in this class resets it.
     */
    private boolean locallyUpdated = false;

    private String elvotiaId;
    private String status;

    public Task() {}

    public Task(JSONObject json) throws JSONException {
        // A task with neither a submission nor a submission model gets status error and returns
        // here, so it is never looked up, created or updated, and all its other fields stay null.
        if (json.isNull("submission") && json.isNull("submission_model")) {
            status = "error";
            return;
        }

        status = NEW;
        if (!json.isNull("id")) setElvotiaId(json.getString("id"));
        // For example, a created_at of 90 becomes a UTCDate of 90000 ms.
        if (!json.isNull("created_at")) setCreatedAt(new UTCDate(json.getLong("created_at") * 1000)); // Unix timestamp multiplied by 1000
        if (!json.isNull("updated_at")) setUpdatedAt(new UTCDate(json.getLong("updated_at") * 1000)); // Unix timestamp multiplied by 1000
        if (!json.isNull("start_date")) setStartDate(new UTCDate(json.getLong("start_date") * 1000)); // Unix timestamp multiplied by 1000
        if (!json.isNull("due_date")) setDueDate(new UTCDate(json.getLong("due_date") * 1000)); // Unix timestamp multiplied by 1000
        if (!json.isNull("duration")) setDuration(json.getInt("duration"));

        // For example, a delay_before of 30 is kept as 30000.
        if (!json.isNull("delay_before")) setDelayBefore((json.getLong("delay_before") * 1000)); // Seconds converted to milliseconds
        if (!json.isNull("delay_after")) setDelayAfter(((json.getLong("delay_after") * 1000))); // Seconds converted to milliseconds

        // Must run before the imports: they read getId(), which the merge sets from the stored
        // task when one exists.
        mergeWithExisting();

        // The submission is imported before the submission model, so when both are present the
        // model step's findByTaskId can return the document just linked here and reuse it instead
        // of copying the model.
        if (!json.isNull("submission")) {
            importSubmission(json.getJSONObject("submission"));
        }
        if (!json.isNull("submission_model")) {
            importSubmissionModel(json.getJSONObject("submission_model"));
        }

        // Persists documentId and the merged values after both imports; beforeUpdate changes
        // nothing on the way.
        TaskDAO.getInstance().update(this);
    }

    /**
     * With no stored task, a new row is created and beforeCreate sets status to NEW. Otherwise the
     * stored id, dates, duration, status, delays and documents replace the values just read from
     * JSON. A start or due date missing on only one of the two tasks counts as a change.
     */
    private void mergeWithExisting() {
        Task oldTask = TaskDAO.getInstance().findFirstByField("elvotia_id", this.getElvotiaId());
        if (oldTask == null) TaskDAO.getInstance().create(this);
        else {
            // Stored values win over the JSON for these fields, so an updated_at, duration, status
            // or delay sent by the server is dropped when a stored task exists.
            setId(oldTask.getId());
            setCreatedAt(oldTask.getCreatedAt());
            setUpdatedAt(oldTask.getUpdatedAt());
            setDuration(oldTask.getDuration());
            setStatus(oldTask.getStatus());
            setDelayBefore(oldTask.getDelayBefore());
            setDelayAfter(oldTask.getDelayAfter());
            setModelDocument(oldTask.getModelDocument());
            setDocument(oldTask.getDocument());
            setDocumentId(oldTask.getDocumentId());

            // Example: incoming and stored start dates both at 1000 ms and both due dates null, so
            // sameDate holds twice and the stored objects are kept. An incoming due date of 2000
            // ms against a stored null instead leaves the incoming dates in place and sets
            // locallyUpdated.
            if (sameDate(getStartDate(), oldTask.getStartDate()) && sameDate(getDueDate(), oldTask.getDueDate())) {
                setStartDate(oldTask.getStartDate());
                setDueDate(oldTask.getDueDate());
            } else {
                locallyUpdated = true;
            }
        }
    }

    /**
     * Compares by UTC milliseconds; two nulls match, and a null never matches a non-null date.
     */
    private static boolean sameDate(UTCDate a, UTCDate b) {
        if (a == null || b == null) return a == b;
        return a.getUTCTimeInMillis() == b.getUTCTimeInMillis();
    }

    private void importSubmission(JSONObject jsonSubmission) {
        // When the import fails, the document taken from the stored task is kept unchanged.
        if (runImport(jsonSubmission)) {
            String docUuid = jsonSubmission.optString("id");
            // The imported document is found by the uuid sent as the submission id, then given
            // type 0 and linked to this task by saveDocument.
            document = DocumentDAO.getInstance().findByUuid(docUuid);
            saveDocument();
        }
    }

    private void importSubmissionModel(JSONObject jsonSubmissionModel) {
        if (runImport(jsonSubmissionModel)) {
            String modelDocumentUuid = jsonSubmissionModel.optString("id");
            modelDocument = DocumentDAO.getInstance().findByUuid(modelDocumentUuid);
            // Type 1 marks the model document; saveDocument gives the working document type 0.
            modelDocument.setType(1);
            DocumentDAO.getInstance().update(modelDocument);
            Document previousDocument = DocumentDAO.getInstance().findByTaskId(getId());
            // A new working document is copied from the model only when no document is yet tied to
            // this task id; otherwise the existing one is kept, so a repeat import does not
            // replace it.
            if (previousDocument == null) document = DocumentDAO.getInstance().createFromDocument(modelDocument, false);
            else document = previousDocument;
            setDocumentId(document.getId());
            saveDocument();
        }
    }

    /**
     * Returns true only when ImportSubmissionTask.perform reports success; a ServiceException or
     * IllegalStateException is reported and turns into false, while any other exception reaches
     * the caller.
     */
    private boolean runImport(final JSONObject modelJson) {
        final String objectId = modelJson.optString("id");
        boolean result = false;
        try {
            final ImportSubmissionTask importSubmissionTask = new ImportSubmissionTask(PictBaseApplication.getInstance(), objectId, modelJson);
            result = importSubmissionTask.perform();
        } catch (final ServiceException | IllegalStateException e) {
            DCExceptionManager.exception(e);
        }
        return result;
    }

    /**
     * If createOrUpdate throws a DAOException, the error is reported and documentId keeps its
     * previous value.
     */
    private void saveDocument() {
        document.setType(0);
        document.setTaskId(getId());
        try {
            DocumentDAO.getInstance().createOrUpdate(document);
            documentId = document.getId();
        } catch (DAOException e) {
            DCExceptionManager.exception(e);
        }
    }

    @Override
    public void beforeCreate(final DAO dao) {
        status = NEW;
    }

    @Override
    public void beforeUpdate(DAO dao) {

    }

    public UTCDate getStartDate() {
        return startDate;
    }

    public void setStartDate(UTCDate startDate) {
        this.startDate = startDate;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Besides NEW, the status read also counts as new.
     */
    public boolean isNew() {
        return status.equals(Task.NEW) || status.equals("read");
    }

    public boolean isPending() {
        return status.equals(Task.PENDING);
    }

    public boolean isCompleted() {
        return status.equals(Task.COMPLETED);
    }

    public UTCDate getDueDate() {
        return dueDate;
    }

    public void setDueDate(UTCDate dueDate) {
        this.dueDate = dueDate;
    }

    public void setElvotiaId(String elvotiaId) {
        this.elvotiaId = elvotiaId;
    }

    public String getElvotiaId() {
        return elvotiaId;
    }

    public void setDelayBefore(Long delayBefore) {
        this.delayBefore = delayBefore;
    }

    public Long getDelayBefore() {
        return delayBefore;
    }

    public void setDelayAfter(Long delayAfter) {
        this.delayAfter = delayAfter;
    }

    public Long getDelayAfter() {
        return delayAfter;
    }

    public Document getModelDocument() {
        return modelDocument;
    }

    public void setModelDocument(Document modelDocument) {
        this.modelDocument = modelDocument;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public UTCDate getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(UTCDate createdAt) {
        this.createdAt = createdAt;
    }

    public UTCDate getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(UTCDate updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public boolean isLocallyUpdated() {
        return locallyUpdated;
    }

    /**
     * On the first call, loads the structure named by the document's structure id and version and
     * caches it, so document must be set by then. A null lookup result is not cached, so the
     * lookup is repeated on the next call.
     */
    public Structure getStructure() {
        if (structure == null) structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
        return structure;
    }
}
