/*
 * Models a server task and its local copy. Each constructor reads a DAATask or a JSON task and
 * converts second timestamps to milliseconds. It then merges with any stored task that has the
 * same server id through syncWithExisting, imports the linked submission and submission model,
 * saves the task's document and updates the stored task. Call order matters, because
 * syncWithExisting supplies the local id and status that the import steps test and write. A task
 * with neither a submission nor a model returns early and is never saved.
 */
package com.elvotia.core.data.model;

import androidx.annotation.NonNull;

import com.elvotia.air.api.models.DAATask;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.servicetask.ImportSubmissionTask;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.submissions.UTCDate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Task extends AbstractModel {

	/**
	 * Status strings held in status and tested by isTodo, isDone and isDoing.
	 */
	public static final String TODO = "active";
	public static final String DONE = "completed";
	public static final String DOING = "in_progress";

	private Long documentId;
	private String elvotiaId;
	private Integer duration;

	private Long delayBefore;
	private Long delayAfter;

	private String status;

	private UTCDate createdAt;
	private UTCDate updatedAt;
	private UTCDate startDate;
	private UTCDate dueDate;
	private UTCDate userStartedAt;

	/**
	 * Set only in syncWithExisting, when the server's start or due date differs from the stored
	 * one.
	 */
	private boolean locallyUpdated = false;

	private String fillStatus = "";

	private Document document;

	private Structure structure;
	private Document modelDocument;

	public Task() {
		super();
	}

	public Task(DAATask daaTask) {
		// The early return leaves the object unsaved, with no server id and a null status.
		if (daaTask.getSubmission() == null && daaTask.getSubmissionModel() == null) {
			return;
		}
		this.setElvotiaId(daaTask.getId());
		// Server times are in seconds. The getters return long, so 1700000000
		// s becomes 1700000000000 ms without int overflow.
		this.setCreatedAt(new UTCDate(daaTask.getCreatedAt() * 1000));
		this.setUpdatedAt(new UTCDate(daaTask.getUpdatedAt() * 1000));
		this.setStartDate(new UTCDate(daaTask.getStartDate() * 1000));
		this.setDueDate(new UTCDate(daaTask.getDueDate() * 1000));
		this.setDuration(daaTask.getDuration());
		this.setFillStatus(daaTask.getFillStatus());

		// Must run before the imports below. It supplies the id that saveDocument and findByTaskId
		// use, and for a known task it replaces status with the stored one tested next.
		syncWithExisting();
		Timber.d(daaTask.toString());
		if (daaTask.getSubmission() != null) {
			// The submission arrives as an untyped map whose id entry holds the UUID.
			String submissionUUID = (String) ((Map) daaTask.getSubmission()).get("id");
			// A submission is imported only while the task is still active. Tasks in progress or
			// completed keep the document copied from the stored task.
			if (this.getStatus().equals(Task.TODO)) {
				if (importSubmission(submissionUUID)) {
					document = DocumentDAO.getInstance().findByUuid(submissionUUID);
					if (document != null) {
						document.setStatus(Document.DocumentStatusEnum.SAVED);
						saveDocument();
					}
				}
			}
		}

		if (daaTask.getSubmissionModel() != null) {
			String submissionModelUUID = (String) ((Map) daaTask.getSubmissionModel()).get("id");

			// Short-circuit: a model already stored locally is not imported again. Otherwise an
			// import must succeed before the model is used.
			if ((modelDocument = DocumentDAO.getInstance().findByUuid(submissionModelUUID)) != null || importSubmission(submissionModelUUID)) {
				modelDocument = DocumentDAO.getInstance().findByUuid(submissionModelUUID);
				// Type 1 marks the model, while saveDocument stamps the task's own document with
				// type 0.
				modelDocument.setType(1);
				DocumentDAO.getInstance().update(modelDocument);

				// A document already linked to this task is reused, so repeated syncs do not
				// create another copy of the model.
				Document oldDocument = DocumentDAO.getInstance().findByTaskId(getId());
				if (oldDocument == null) {
					document = DocumentDAO.getInstance().createFromDocument(modelDocument);
				} else {
					document = oldDocument;
				}
				document.setStatus(Document.DocumentStatusEnum.SAVED);
				setDocumentId(document.getId());

				saveDocument();
			}
		}

		// Persists the merged fields and the document id, whether the row was just created or
		// already existed.
		TaskDAO.getInstance().update(this);
	}

	public Task(JSONObject jsonTask) throws JSONException {
		if (jsonTask.isNull("submission") && jsonTask.isNull("submission_model")) {
			return;
		}
		// Set before syncWithExisting so that a new task starts active; a stored task's status
		// then replaces it.
		this.status = TODO;
		if (!jsonTask.isNull("id")) {
			this.setElvotiaId(jsonTask.getString("id"));
		}
		if (!jsonTask.isNull("created_at")) {
			// SEconds to UTC MS
			this.setCreatedAt(new UTCDate(jsonTask.getLong("created_at") * 1000));
		}
		if (!jsonTask.isNull("updated_at")) {
			this.setUpdatedAt(new UTCDate(jsonTask.getLong("updated_at") * 1000));
		}
		if (!jsonTask.isNull("start_date")) {
			this.setStartDate(new UTCDate(jsonTask.getLong("start_date") * 1000));
		}
		if (!jsonTask.isNull("due_date")) {
			this.setDueDate(new UTCDate(jsonTask.getLong("due_date") * 1000));
		}
		if (!jsonTask.isNull("duration")) {
			this.setDuration(jsonTask.getInt("duration"));
		}
		if (!jsonTask.isNull("delay_before")) {
			// Delays are scaled by 1000, like the timestamps.
			this.setDelayBefore(jsonTask.getLong("delay_before") * 1000);
		}
		if (!jsonTask.isNull("delay_after")) {
			this.setDelayAfter(jsonTask.getLong("delay_after") * 1000);
		}
		if (!jsonTask.isNull("fill_status")) {
			this.setFillStatus(jsonTask.getString("fill_status"));
		}

		syncWithExisting();

		if (!jsonTask.isNull("submission")) {
			JSONObject jsonSubmission = jsonTask.getJSONObject("submission");
			String submissionUUID;
			if (getStatus().equals(Task.TODO)) {
				if (importSubmission(jsonSubmission.optString("id"))) {
					submissionUUID = jsonSubmission.optString("id");
					document = DocumentDAO.getInstance().findByUuid(submissionUUID);
					if (document != null) {
						document.setStatus(Document.DocumentStatusEnum.SAVED);
						saveDocument();
					}
				}
			}
		}

		if (!jsonTask.isNull("submission_model")) {
			JSONObject jsonSubmission = jsonTask.getJSONObject("submission_model");
			String submissionUUID;

			// Unlike the DAATask path, the model is imported every time without first checking for
			// a local copy. A failed import skips the whole block.
			if (importSubmission(jsonSubmission.optString("id"))) {
				submissionUUID = jsonSubmission.optString("id");
				modelDocument = DocumentDAO.getInstance().findByUuid(submissionUUID);
				modelDocument.setType(1);
				DocumentDAO.getInstance().update(modelDocument);

				Document oldDocument = DocumentDAO.getInstance().findByTaskId(getId());
				if (oldDocument == null) {
					document = DocumentDAO.getInstance().createFromDocument(modelDocument);
				} else {
					document = oldDocument;
				}
				document.setStatus(Document.DocumentStatusEnum.SAVED);
				setDocumentId(document.getId());

				saveDocument();
			}
		}

		TaskDAO.getInstance().update(this);
	}

	/**
	 * Returns whatever perform reports. A ServiceException or IllegalStateException is logged and
	 * counts as failure, while other exceptions reach the constructor.
	 */
	private boolean importSubmission(@NonNull String submissionId) {
		boolean done = false;
		try {
			done = new ImportSubmissionTask(BaseApplication.getInstance(), submissionId).perform();
		} catch (ServiceException | IllegalStateException e) {
			Timber.i(e);
		}
		return done;
	}

	private void syncWithExisting() {
		// Matches on the server id; a task not yet stored is created here.
		Task existingTask = TaskDAO.getInstance().findFirstByField("elvotia_id", this.getElvotiaId());
		if (existingTask == null) {
			TaskDAO.getInstance().create(this);
		} else {
			this.setId(existingTask.getId());

			// For a known task, the stored values replace what the server just sent for these
			// fields, including createdAt, status and the linked documents.
			this.setCreatedAt(existingTask.getCreatedAt());
			this.setUpdatedAt(existingTask.getUpdatedAt());
			this.setUserStartedAt(existingTask.getUserStartedAt());
			this.setDuration(existingTask.getDuration());
			this.setStatus(existingTask.getStatus());
			this.setDelayBefore(existingTask.getDelayBefore());
			this.setDelayAfter(existingTask.getDelayAfter());
			this.modelDocument = existingTask.modelDocument;
			this.setDocument(existingTask.getDocument());
			this.setDocumentId(existingTask.getDocumentId());

			// If either date changed, the server's new dates stay and the task is flagged;
			// otherwise the stored date objects are kept. For example, a stored due date of 1000
			// ms and a server due date of 2000 ms set locallyUpdated and keep 2000.
			if (!sameDate(this.getStartDate(), existingTask.getStartDate()) || !sameDate(this.getDueDate(), existingTask.getDueDate())) {
				locallyUpdated = true;
			} else {
				this.setStartDate(existingTask.getStartDate());
				this.setDueDate(existingTask.getDueDate());
			}
		}
	}

	private static boolean sameDate(UTCDate a, UTCDate b) {
		// Handles nulls: two nulls are equal and one null is not, otherwise the millisecond values
		// decide.
		if (a == null || b == null) {
			return a == b;
		}
		return a.getUTCTimeInMillis() == b.getUTCTimeInMillis();
	}

	/**
	 * Requires document to be non-null. It links the document to this task's id, saves it and
	 * copies its id back into documentId.
	 */
	private void saveDocument() {
		document.setType(0);
		document.setTaskId(this.getId());
		DocumentDAO.getInstance().createOrUpdate(document);
		this.documentId = document.getId();
	}

	@Override
	public void beforeCreate() {
		// A task being created gets the active status.
		status = TODO;
	}

	public UTCDate getCreatedAt() {
		return createdAt;
	}

	public String getElvotiaId() {
		return elvotiaId;
	}

	public Long getDelayAfter() {
		return delayAfter;
	}

	public Long getDelayBefore() {
		return delayBefore;
	}

	public Document getDocument() {
		return document;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public UTCDate getDueDate() {
		return dueDate;
	}

	public Integer getDuration() {
		return duration;
	}

	public String getFillStatus() {
		return fillStatus;
	}

	public UTCDate getStartDate() {
		return startDate;
	}

	public String getStatus() {
		return status;
	}

	public Structure getStructure() {
		// Loaded once from the document's structure id and version, then cached. It needs a
		// document, and later document changes do not reload it.
		if (structure == null) {
			structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
		}
		return structure;
	}

	public UTCDate getUpdatedAt() {
		return updatedAt;
	}

	public UTCDate getUserStartedAt() {
		return userStartedAt;
	}

	public boolean isDoing() {
		// Requires a non-null status.
		return status.equals(DOING);
	}

	public boolean isDone() {
		return status.equals(DONE);
	}

	public boolean isLocallyUpdated() {
		return locallyUpdated;
	}

	public boolean isTodo() {
		return status.equals(TODO);
	}

	public void setCreatedAt(UTCDate createdAt) {
		this.createdAt = createdAt;
	}

	public void setElvotiaId(String elvotiaId) {
		this.elvotiaId = elvotiaId;
	}

	public void setDelayAfter(Long delayAfter) {
		this.delayAfter = delayAfter;
	}

	public void setDelayBefore(Long delayBefore) {
		this.delayBefore = delayBefore;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public void setDueDate(UTCDate dueDate) {
		this.dueDate = dueDate;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setFillStatus(String fillStatus) {
		this.fillStatus = fillStatus;
	}

	public void setStartDate(UTCDate startDate) {
		this.startDate = startDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUpdatedAt(UTCDate updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setUserStartedAt(UTCDate userStartedAt) {
		this.userStartedAt = userStartedAt;
	}

	@Override
	public void beforeUpdate() {
	}

}
