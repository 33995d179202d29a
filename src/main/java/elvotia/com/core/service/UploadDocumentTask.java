/*
 * Uploads one locally stored document, together with the linked detail documents gathered for it,
 * to the server as a Callable run by an executor. call() checks the login, registers this task
 * with the application, advances a progress counter shared with other tasks and updates a
 * notification. It then runs uploadDocument, which orders the linked submissions and checks their
 * statuses. uploadDocument queues one UploadSubmissionTask per pending submission, with the source
 * document last, and runs them one after another. Each UploadSubmissionTask pushes one submission
 * and maps the server's answer to a local status; on a conflict it imports the server copy and
 * re-links the relations.
 */
package elvotia.com.core.service;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.DAConstants;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.model.Task;
import elvotia.com.core.service.exception.ConflictException;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.ThreadHelper;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.FileTooBigException;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.Submission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class UploadDocumentTask implements Callable<Boolean> {

	private final int version = 1;
	private final String tag = "UploadDocumentTask";

	/**
	 * Set at the start of call and cleared on its normal return and on the ServiceException path;
	 * read by others through isInProgress.
	 */
	private boolean inProgress = false;
	private final Context context;
	private final long documentId;
	/**
	 * Shared between all tasks of one batch; each call increments it once, so the notification
	 * reads as "n of totalTasks".
	 */
	private final AtomicInteger progressCounter;
	private final int totalTasks;
	private final NotificationCompat.Builder notificationBuilder;
	private final NotificationManager notificationManager;
    private boolean force = false;

    /**
     * Constructor with all parameters.
     * @param context Context
     * @param documentId the id of the document to upload
	 * @param progressCounter the progress value incremented before the upload
	 * @param totalTasks the total of upload task
	 * @param notificationBuilder the notification builder
	 * @param notificationManager the notification manager used to display the notification
     */
	public UploadDocumentTask(Context context, long documentId, AtomicInteger progressCounter, int totalTasks, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager, boolean force) {
		this.context = context;
		this.documentId = documentId;
		this.progressCounter = progressCounter;
		this.totalTasks = totalTasks;
		this.notificationBuilder = notificationBuilder;
		this.notificationManager = notificationManager;
		this.force = force;
	}

    public boolean isInProgress() {
        return inProgress;
    }

    @Override
	public Boolean call() throws ServiceException {
		ElvotiaLogger.log(Level.INFO, "Starting upload submission");
		// When not logged in, returns false before registering with the application or touching
		// the notification.
		if (!Settings.getInstance().isLogged()) return false;
		PictBaseApplication.getInstance().setUploadingDocumentsTask(this);
		try {
			inProgress = true;
			ThreadHelper.rename(this.getClass().getSimpleName());
			// The notification is updated only when both builder and manager were given; the same
			// flag gates the upload broadcast after the upload.
			boolean updateProgress = notificationBuilder != null && notificationManager != null;
			if (updateProgress) {
				// incrementAndGet is atomic, so concurrent tasks get distinct values: with three
				// tasks and a counter starting at 0, the second task to start shows 2 of 3.
				int progress = progressCounter.incrementAndGet();
				notificationBuilder.setContentText(context.getString(R.string.documents_sending_progress, progress, totalTasks));
				notificationBuilder.setProgress(totalTasks, progress, false);
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				if (PictBaseApplication.getInstance().isDisplayNotification()) {
					// A fixed id makes each task replace the same notification rather than
					// stacking new ones.
					notificationManager.notify(1000, notificationBuilder.build());
				}
			}

			uploadDocument(documentId);

			// Checks every stored document, not only this one, so a conflict left by any earlier
			// upload also raises the broadcast.
			if (DocumentDAO.getInstance().findAllByField("status", String.valueOf(Document.DocumentStatusEnum.MIGRATED.ordinal()), "").size() > 0)
				BroadcastHelper.notifyDocumentsConflict(context);
			if(updateProgress) BroadcastHelper.notifyDocumentUpload(context, documentId);
			inProgress = false;

			ElvotiaLogger.log(Level.INFO, "Finished upload submission");

			return true;
		} catch (ServiceException ex) {
			inProgress = false;
			throw new ServiceException(ex);
		}
	}

	/**
	 * Upload the given document.
	 * @param _documentId The document id to upload
	 */
	private void uploadDocument(Long _documentId) throws ServiceException {
		long time = System.currentTimeMillis();
		try {
			Document sourceDocument = DocumentDAO.getInstance().findByPrimaryKey(_documentId);
			List<Document> submissionList = new ArrayList<>();
			List<DocumentRelation> relations = new ArrayList<>();

			// collectDetails fills both lists; the source is then removed so that it is queued
			// only once, as the last callable.
			DocumentDAO.getInstance().collectDetails(sourceDocument, submissionList, relations);
            submissionList.remove(sourceDocument);
			// One thread runs the callables one at a time, so details queued earlier reach the
			// server before the source document.
			ExecutorService pool = Executors.newFixedThreadPool(1);

			List<Callable<Object>> callables = new ArrayList<>(submissionList.size() + 1);
            List<Document> sortedSubmissionList = new ArrayList<>();
            // Builds the upload order: documents with no relations go to the front, and so does a
            // document with a deleted relation whose detail is also pending and not yet placed;
            // every other document is inserted just before the current last entry.
            for (Document submission : submissionList) {
                // Get the first level details
                List<DocumentRelation> detailRelations = submission.getRelation();
                if (detailRelations.size() == 0) {
                    if (!sortedSubmissionList.contains(submission)) {
                        sortedSubmissionList.add(0, submission);
                    }
                } else {
                    for (DocumentRelation documentRelation : detailRelations) {
                        // Check if the details are deleted.
                        if (documentRelation.getDeletedAt() != null) {
                            Long documentId = documentRelation.getDetailDocumentId();
                            for (Document detailDocument : submissionList) {
                                if (detailDocument.getId().equals(documentId) && !sortedSubmissionList.contains(detailDocument) && !sortedSubmissionList.contains(submission)) {
                                    sortedSubmissionList.add(0, submission);
                                }
                            }
                        }
                    }
                    if (!sortedSubmissionList.contains(submission)) {
                        // Example: with the sorted list [A, B], a new document C goes to index 1,
                        // giving [A, C, B]; with an empty list it goes to index 0.
                        sortedSubmissionList.add(sortedSubmissionList.size() == 0 ? 0 : sortedSubmissionList.size() - 1, submission);
                    }
                }
			}

			// Runs before any upload starts. A MIGRATED detail marks the source MIGRATED and
			// aborts with a conflict, and a DRAFT detail marks it DRAFT and aborts; SAVED or
			// UPLOADING details are queued, and any other status is skipped.
			for (Document subSubmission : sortedSubmissionList) {
				if (subSubmission.getStatus() == Document.DocumentStatusEnum.MIGRATED) {
                    sourceDocument.setStatus(Document.DocumentStatusEnum.MIGRATED);
                    DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.MIGRATED.ordinal()), sourceDocument.getId(), false);
                    throw new ConflictException("Linked submissions must be checked");
				} else if (subSubmission.getStatus() == Document.DocumentStatusEnum.DRAFT) {
                    // All subsubmissions must be at SAVED or SENT level
                    sourceDocument.setStatus(Document.DocumentStatusEnum.DRAFT);
                    DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.DRAFT.ordinal()), sourceDocument.getId(), false);
                    throw new ServiceException("Linked submissions must be saved or already sent");
				} else if (subSubmission.getStatus() == Document.DocumentStatusEnum.SAVED || subSubmission.getStatus() == Document.DocumentStatusEnum.UPLOADING) {
					// isTarget is true only for the entry whose id equals the requested document
					// id; only the target marks its task completed.
					callables.add(new UploadSubmissionTask(subSubmission, _documentId.equals(subSubmission.getId()), context, relations));
				}
			}
			// Launch the main submission upload
			callables.add(new UploadSubmissionTask(sourceDocument, true, context, relations));
			// invokeAll blocks until every callable has finished or failed; the pool is then shut
			// down.
			List<Future<Object>> futures = pool.invokeAll(callables);
			pool.shutdown();
			// Futures are checked in queue order, so the first failed upload is the one rethrown:
			// its cause is unwrapped, a non-Exception cause is wrapped, and a missing cause
			// becomes a generic Exception.
			for (Future<Object> objectFuture : futures) {
				try {
					objectFuture.get();
				} catch (ExecutionException ex) {
					if (ex.getCause() == null) {
						Log.e(tag, "Failed to send the document, but don't have reason why...");
						throw new Exception("Failed to send the document, but don't have reason why...");
					} else {
						if (ex.getCause() instanceof Exception) {
							throw (Exception) ex.getCause();
						} else {
							throw new Exception(ex.getCause());
						}
					}
				}
			}

			//Delete submission if option is set
			if(Settings.getInstance().isDeleteSubmissionOnUpload() && sourceDocument.getStatus() == Document.DocumentStatusEnum.SENT)
			{
				boolean stopwatchRunning = Settings.getInstance().isSynchroContext();
				DeleteDocumentTask deleteDocumentTask = new DeleteDocumentTask(context, new long[]{sourceDocument.getId()}, stopwatchRunning);
				deleteDocumentTask.perform();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Every failure, including the conflict and draft aborts above, leaves this method as
			// a ServiceException.
			throw new ServiceException(ex);
		}

		// Integer division truncates, so 2500 ms is logged as 2s; nothing is logged when the
		// upload failed.
		Log.d(tag, "Document uploaded in: " + ((System.currentTimeMillis() - time) / 1000) + "s");
	}

	/**
	 * Pushes a single document and records the result in the local database; the conflict response
	 * is kept per instance so that the later steps can tell a conflict from a normal send.
	 */
	private class UploadSubmissionTask implements Callable {
		private final Document document;
		private final boolean isTarget;
		private Context context;
		private List<DocumentRelation> relations;
		private JSONObject conflictResponse;

		@Override
		public Object call() throws Exception {
			return upload();
		}

		UploadSubmissionTask(Document _document, boolean _isTarget, Context _context, List<DocumentRelation> _relations) {
			document = _document;
			isTarget = _isTarget;
			context = _context;
			relations = _relations;
		}

		public Boolean upload() throws Exception {
			ElvotiaV3WS elvotiaWS = new ElvotiaV3WS();
			Submission submission = null;
			// The structure is given its fields before it is serialised for the upload request.
			Structure documentStructure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
			List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureId(document.getStructureId(), document.getStructureVersion());
			for (StructureField structureField : structureFields) {
				documentStructure.addStructureField(structureField);
			}

			//Push Document
			try {
				submission = elvotiaWS.uploadSubmission(Settings.getInstance().getVerticalMetier().getShortName(), document.getSubmissionV3ForUpload(context, structureFields, relations), documentStructure.getStructureV3ForUpload(), false);
			} catch (TokenException e) {
				// A token failure puts the document back to SAVED before the failure is passed on.
				document.setStatus(Document.DocumentStatusEnum.SAVED);
				DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.SAVED.ordinal()), document.getId(), false);
				throw new ServiceException(e);
			} catch (FileTooBigException e) {
				// Besides the SAVED status, stores a readable message in error_message, which a
				// successful upload clears again.
				document.setStatus(Document.DocumentStatusEnum.SAVED);
				DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.SAVED.ordinal()), document.getId(), false);
				DocumentDAO.getInstance().updateWithId("error_message", context.getString(R.string.file_too_big_msg), document.getId(), false);
				throw new ServiceException(e);
			} catch (ConflictException e) {
				Timber.i(e);
				// A conflict is not an error here: the server's response is kept and processing
				// continues with submission still null.
				conflictResponse = new JSONObject(e.getResponse());
			} catch (Exception e) {
				// Any other failure marks the document UPLOADING; uploadDocument queues UPLOADING
				// details again on a later run, and the exception reaches the future.
				document.setStatus(Document.DocumentStatusEnum.UPLOADING);
				DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), document.getId(), false);
				throw e;
			}

			// The server returned nothing and there was no conflict, so the document goes back to
			// SAVED and the call still returns true.
			if (submission == null && conflictResponse == null) {
				document.setStatus(Document.DocumentStatusEnum.SAVED);
				DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.SAVED.ordinal()), document.getId(), false);
			} else {
				// On a conflict the server copy is imported by uuid from the response; otherwise
				// it is re-imported by submission id only when the server's structure version is
				// newer than the local one.
				if (conflictResponse != null) {
					ImportSubmissionTask importSubmissionTask = new ImportSubmissionTask(context, document.getUuid(), conflictResponse);
					importSubmissionTask.perform();
				} else if (submission.getStructureVersion() > document.getStructureVersion()) {
					ImportSubmissionTask importSubmissionTask = new ImportSubmissionTask(context, submission.getId());
					importSubmissionTask.perform();
				}

				// Subscribes only on the first successful push, only in the synchronised context,
				// and only when documents are kept after upload; a token failure here is printed
				// and does not stop the upload.
				if (!document.isSavedOnServer() && Settings.getInstance().isSynchroContext() && !Settings.getInstance().isDeleteSubmissionOnUpload()) {
					try {
						elvotiaWS.subscribeContext(Settings.getInstance().getVerticalMetier().getShortName(), document.getUuid());
					} catch (TokenException e) {
						e.printStackTrace();
					}
				}

                // A conflict leaves the document MIGRATED, which call reports through the conflict
                // broadcast; otherwise it is SENT.
                Document.DocumentStatusEnum status = conflictResponse != null ? Document.DocumentStatusEnum.MIGRATED : Document.DocumentStatusEnum.SENT;
				document.setStatus(status);
				// In the conflict case there is no submission, so the number and timestamps are
				// left unchanged and only the status fields below are written.
				if (submission != null) {
					DocumentDAO.getInstance().updateWithSubmissionNumber(submission.getSubmissionNumber(), document.getId());
					DocumentDAO.getInstance().updateWithId("updated_at", String.valueOf(submission.getUpdatedAt().getTime()), document.getId(), false);
					DocumentDAO.getInstance().updateWithId("sent_at", String.valueOf(submission.getUpdatedAt().getTime()), document.getId(), false);
				}
				DocumentDAO.getInstance().updateWithId("status", String.valueOf(document.getStatus().ordinal()), document.getId(), false);
				// Marked as saved on the server in both cases, so the context subscription above
				// is attempted only once per document.
				DocumentDAO.getInstance().updateWithId("saved_on_server", "1", document.getId(), false);
				DocumentDAO.getInstance().updateWithId("error_message", null, document.getId(), false);
				if (conflictResponse != null)
				    updateRelations(document);
				if (isTarget) {
					// Mark the task as done in database
					Task documentTask = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
					if (documentTask != null) {
						documentTask.setStatus("completed");
						TaskDAO.getInstance().update(documentTask);
					}
				}

				Answers.getInstance().logCustom(new CustomEvent("Fiche envoye")
						.putCustomAttribute("User", Settings.getInstance().getDeviceId()));
			}

			return true;
		}

		/**
		 * Update the relations of a document.
		 *
		 * @param _document the document
		 */
		private void updateRelations(Document _document) {
			// Expects a response shaped like {"structure_id": 5, "structure_version": 2, "items":
			// {...}}; if any of the three is missing, no relation is touched.
			Long structureId = conflictResponse.optLong("structure_id", DAConstants.UNKNOWN_ID);
			int structureVersion = conflictResponse.optInt("structure_version", -1);
			JSONObject responseItems = conflictResponse.optJSONObject("items");
			if (structureId.equals(DAConstants.UNKNOWN_ID) || structureVersion == -1 || responseItems == null) {
				return;
			}
			// Maps each relation field name in the response items to the ids of its child
			// submissions; keys the structure does not mark as relations are skipped.
			SimpleArrayMap<String, List<String>> computedRelations = new SimpleArrayMap<>();
			Iterator<String> iterator = responseItems.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!StructureFieldDAO.getInstance().isRelation(structureId, structureVersion, key))
					continue;
				JSONObject relations = responseItems.optJSONObject(key);
				if (relations != null) {
					computedRelations.put(key, readSubmissionIds(relations));
				}
			}
			List<StructureRelation> structureRelations = StructureRelationDAO.getInstance().findByStructure(structureId, structureVersion);
			// Only relations where this document is the master are revisited.
			List<DocumentRelation> documentRelations = DocumentRelationDAO.getInstance().findDocumentMasterRelations(_document.getId());

			// Check for each document relation if the structure relation is still the same
			for (DocumentRelation documentRelation : documentRelations) {
                StructureRelation structureRelation = StructureRelationDAO.getInstance().findByPrimaryKey(documentRelation.getStructureRelationId());
                // Check the structure version of the document relation source is the same than the one of the response.
                if (structureRelation.getMasterStructureVersion() != structureVersion) {
                    DocumentRelationDAO.getInstance().delete(documentRelation.getId());
                }
                // When a matching structure relation is found, the relation is re-pointed to it
                // and flagged as uploaded.
                Long structureRelationId = findStructureRelationId(documentRelation, structureRelations, computedRelations);
				if (structureRelationId != null) {
					// Update the structure relation used.
					documentRelation.setStructureRelationId(structureRelationId);
					documentRelation.setUploaded(true);
					DocumentRelationDAO.getInstance().update(documentRelation);
				}
			}
		}

		/**
		 * Read submission ids from a list of children submission json.
		 *
		 * @param children the children json
		 * @return a list of string that contains the submission ids
		 */
		private List<String> readSubmissionIds(JSONObject children) {
			// Reads the "submissions" array of a relation item; without that array the list is
			// empty, and entries that are not objects are skipped.
			List<String> childrenIds = new ArrayList<>();
			JSONArray childrenArray = children.optJSONArray("submissions");
			if (childrenArray != null)
				for (int i = 0; i < childrenArray.length(); i++) {
					JSONObject child = childrenArray.optJSONObject(i);

					if (child != null) {
						// optString yields an empty string when an entry has no id, so such
						// entries never match a document uuid.
						childrenIds.add(child.optString("id"));
					}
				}
			return childrenIds;
		}

		/**
		 * Find the structure relation for a document relation.
		 * Find the document of the document relation, and find the structure relation from it id (uuid) with the computed relations.
		 *
		 * @param documentRelation    the document relation
		 * @param structureRelations  the list of structure relation in the parent document structure (which is the same for the master relations)
		 * @param computedRelations   a list of the relations computed from the server
		 * @return the structure relation or null if not found
		 */
		private Long findStructureRelationId(DocumentRelation documentRelation, List<StructureRelation> structureRelations, SimpleArrayMap<String, List<String>> computedRelations) {
			// A structure relation matches when its detail structure is the detail document's
			// structure and the computed ids for its name contain the document's uuid. If several
			// match, the last one in the list wins; with no match, null is returned and the
			// relation stays as it was.
			Long structureRelationId = null;
			Document document = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());
			for (StructureRelation structureRelation : structureRelations) {
				if (structureRelation.getDetailStructureId().equals(document.getStructureId())) {
						List<String> relationIds = computedRelations.get(structureRelation.getName());
						if (relationIds != null) {
							for (String submissionId : relationIds) {
								if (submissionId.equals(document.getUuid())) {
									structureRelationId = structureRelation.getId();
								}
							}
						}
				}
			}
			return structureRelationId;
		}
	}
}
