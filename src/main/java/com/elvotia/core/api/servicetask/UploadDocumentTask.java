/*
 * Uploads a stored master document and its linked detail documents to the portal, details first
 * and master last. call checks the login and runs sendDocument. It then broadcasts a conflict
 * notice if any document has the status value that sendDocument writes on meeting a migrated
 * detail. sendDocument collects the details and relations, orders them, and wraps each pending
 * detail, then the master, in a DocumentUploadCallable. It runs these one at a time and stops at
 * the first failure. Each callable builds the submission from the local structure, uploads it, and
 * writes the server's numbers, dates and state back to the document's row.
 */
package com.elvotia.core.api.servicetask;

import android.content.Context;
import android.util.ArrayMap;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elvotia.core.R;
import com.elvotia.core.api.ElvotiaV3WS;
import com.elvotia.core.api.exception.AlreadyOnServerException;
import com.elvotia.core.api.exception.ErrorDispatcher;
import com.elvotia.core.api.exception.FileTooBigException;
import com.elvotia.core.api.exception.ServerInternalException;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.common.helpers.ThreadHelper;
import com.elvotia.core.data.dao.ContextItemDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.ContextItem;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.services.DCSentryManager;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

/**
 * Tâche utilisé pour créer ou mettre à jour un document sur le portail
 */
@SuppressWarnings("Duplicates")
public class UploadDocumentTask implements Callable<Boolean>{

    private final long documentId;
    /**
     * Sends the master as a restore of a copy deleted on the server ("send anyway").
     */
    private final boolean forceRestore;
    private final ErrorDispatcher errorDispatcher;
    private final Context context;

    public UploadDocumentTask(long pDocumentId){
        this(pDocumentId, false);
    }

    /**
     * The error dispatcher comes from Koin and the context from the application instance, so
     * callers only pass the id and the restore flag.
     */
    public UploadDocumentTask(long pDocumentId, boolean pForceRestore){
        forceRestore = pForceRestore;
        errorDispatcher = KoinJavaComponent.get(ErrorDispatcher.class);
        context = BaseApplication.getInstance();
        documentId = pDocumentId;
    }

    private void sendDocument(Long pDocumentId)
            throws ServiceException, ServerInternalException{

        try {
            // A missing document ends the upload quietly, and call still reports success.
            Document documentToSend = DocumentDAO.getInstance().findByPrimaryKey(pDocumentId);
            if (documentToSend == null) {
                return;
            }

            ArrayList<Document> allDocumentToSend = new ArrayList<>();
            ArrayList<DocumentRelation> allDocumentRelations = new ArrayList<>();

            // collectDetails fills both lists. The master is then dropped from the document list,
            // so the detail loop skips it and it is queued on its own after every detail.
            DocumentDAO.getInstance().collectDetails(documentToSend, allDocumentToSend, allDocumentRelations);
            allDocumentToSend.remove(documentToSend);
            ArrayList<DocumentUploadCallable> packagesCallables = new ArrayList<>(allDocumentToSend.size() + 1);
            Map<DocumentUploadCallable, Map<String, String>> callablesDetails = new ArrayMap<>(allDocumentToSend.size() + 1);

            // Order the detail documents for upload
            List<Document> sortedAllPackages = new ArrayList<>();
            // Details without relations go to the front. For a detail with relations, each
            // document whose relation has a deletion date goes to the front first. The detail
            // itself is then inserted just before the current last entry, or first when the list
            // is empty. Example: A without relations gives [A]. B, with no deleted relations, goes
            // to index 0, giving [B, A]. C likewise goes to index 1, giving [B, C, A].
            for (Document packageData : allDocumentToSend) {

                List<DocumentRelation> relations = packageData.getRelation();
                if (relations.isEmpty()) {
                    if (!sortedAllPackages.contains(packageData))
                        sortedAllPackages.add(0, packageData);
                } else {
                    for (DocumentRelation documentRelation : relations) {
                        if (documentRelation.getDeletedAt() != null) {
                            Long detailDocumentId = documentRelation.getDetailDocumentId();
                            for (Document detailDocument : allDocumentToSend) {
                                if (detailDocument.getId().equals(detailDocumentId)) {
                                    if (! sortedAllPackages.contains(detailDocument)) {
                                        sortedAllPackages.add(0, detailDocument);
                                    }
                                }
                            }
                        }
                    }

                    if (!sortedAllPackages.contains(packageData)) {
                        Integer index = sortedAllPackages.isEmpty() ? 0 : sortedAllPackages.size() - 1;
                        sortedAllPackages.add(index, packageData);
                    }
                }
            }

            for (Document packageData : sortedAllPackages) {
                Map<String, String> parameters = new ArrayMap<>();
                // A migrated detail marks the master as migrated in memory and in its row, then
                // aborts the whole upload. Nothing has been sent yet, because the callables only
                // run after this loop.
                if (packageData.getStatus() == Document.DocumentStatusEnum.MIGRATED) {

                    documentToSend.setStatus(Document.DocumentStatusEnum.MIGRATED);
                    DocumentDAO.getInstance().updateWithId("status", String.valueOf(6), documentToSend.getId(), false);
                    throw new AlreadyOnServerException("Linked submissions must be checked");
                } else if (packageData.getStatus() == Document.DocumentStatusEnum.SAVED || packageData.getStatus() == Document.DocumentStatusEnum.UPLOADING) {
                    // Only saved or uploading details are queued; details in any other state,
                    // synced ones included, are skipped.
                    packagesCallables.add(new DocumentUploadCallable(packageData, pDocumentId.equals(packageData.getId()), context, allDocumentRelations));

                    parameters.put("masterUuid", documentToSend.getUuid());
                    parameters.put("uuid", packageData.getUuid());
                    // Each detail's callable is mapped to its master and detail UUIDs for failure
                    // reports. The master's callable gets no entry.
                    callablesDetails.put(packagesCallables.get(packagesCallables.size() - 1), parameters);
                }
            }

            //update main package
            packagesCallables.add(new DocumentUploadCallable(documentToSend, true, context, allDocumentRelations));

            // A single-thread pool with a blocking get per task runs the callables strictly in
            // list order, master last, so the first failure stops the rest. The finally block
            // shuts the pool down on both paths.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            try {

            for (DocumentUploadCallable callable : packagesCallables) {
                try {
                    Future<?> future = executorService.<Boolean>submit(callable);
                    future.get();
                } catch (ExecutionException e) {
                    // For the master, callablesDetails has no entry, so the report carries null
                    // details.
                    DCSentryManager.INSTANCE.capture("ExecutionException", 6, e, callablesDetails.get(callable));
                    // The callable's own exception is unwrapped so the catches below see its real
                    // type: a ServerInternalException passes through unchanged, while anything
                    // else becomes a ServiceException.
                    if (e.getCause() == null) {
                        throw new Exception("Failed to send the document, but don't have reason why...");
                    } else if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    } else {
                        throw new Exception(e.getCause());
                    }

                }
            }
            } finally {
                executorService.shutdown();
            }

            // The master callable holds this same Document object and sets it SYNCED only when the
            // server returned a submission. Deletion is therefore skipped when the upload did not
            // happen, for example behind a captive portal.
            if (Settings.getInstance().isDeleteSubmissionOnUpload() && documentToSend.getStatus() == Document.DocumentStatusEnum.SYNCED) {
                //on ne supprime la fiche que si elle est envoyée uniquement lorsque toutes les données sont envoyées
                Settings.getInstance().isSynchroContext();
                new DeleteDocumentTask(context, new long[]{documentToSend.getId()}).perform();
            }

        }catch(ServerInternalException ex){//si une erreur intervient
            Timber.d(ex);
            throw ex;
        } catch (Exception ex) {
            Timber.e(ex);
            throw new ServiceException(ex);
        }
    }

    @Override
    public Boolean call() throws ServiceException {
        // Stays false when the user is not logged in or the server reported an internal error;
        // such errors go to the dispatcher rather than to the caller.
        Boolean returnValue = false;

        ElvotiaLogger.log(Level.INFO, "Starting upload submission");

        if (Settings.getInstance().isLogged()) {

            try {
                ThreadHelper.rename(this.getClass().getSimpleName());
                sendDocument(documentId);

                // The query covers all stored documents, so a conflict recorded by an earlier run
                // also triggers the broadcast.
                if (!DocumentDAO.getInstance().findAllByField("status", String.valueOf(6), "").isEmpty()) {
                    BroadcastHelper.notifyDocumentsConflict(context);
                }

                returnValue = true;
                Timber.d("Finished upload submission");
            } catch (ServiceException sex) {
                throw new ServiceException(sex);
            } catch (ServerInternalException e) {
                errorDispatcher.dispatchError(e.getErrorMessage());
            }
        }

        return returnValue;
    }

    /**
     * Callable d'envoi de document
     */
    private class DocumentUploadCallable implements Callable {

        private final Document document;
        private final boolean isMainDocument;
        private Context context;
        private List<DocumentRelation> relations;

        /**
         * Instancie une nouvelle tâche d'envoi de document vers le portail
         *
         * @param pDocument       document à envoyer
         * @param pIsMainDocument vrai si le document est le document principal
         */
        DocumentUploadCallable(Document pDocument, boolean pIsMainDocument, Context pContext, List<DocumentRelation> pDocumentRelations) {
            document = pDocument;
            isMainDocument = pIsMainDocument;
            context = pContext;
            relations = pDocumentRelations;
        }

        /**
         * Envoi le document au portail
         */
        @Override
        public Object call() throws Exception {

            ElvotiaV3WS ws = new ElvotiaV3WS();

            //create local structure and add structure fields
            Structure localStructure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
            // Structure and fields are looked up by the document's own structure id and version,
            // so the upload uses the structure version the document was filled with.
            List<StructureField> localStructureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(document.getStructureId(), document.getStructureVersion());

            for (StructureField field : localStructureFields) {
                localStructure.addStructureField(field);
            }

            //build the submission to upload
            Submission baseSubmission = document.getSubmissionV3ForUpload(context, localStructureFields, relations);

            RemoteStructure uploadableStructure = localStructure.getStructureV3ForUpload();

            Submission uploadedSubmission = null;
            try {
                // Behind a captive portal nothing is sent and uploadedSubmission stays null, so
                // the callable returns true and leaves the row untouched.
                if(!ws.isInCaptivePortal()) {
                     // Only the main document carries the restore flag; the others are sent as
                     // plain uploads.
                     uploadedSubmission = ws.uploadSubmission(Settings.getInstance().getVerticalMetier().getShortName(), baseSubmission, uploadableStructure, forceRestore && isMainDocument);
                }

                if (uploadedSubmission != null) {
                    DocumentDAO.getInstance().updateWithId("saved_on_server", "1", document.getId(), false);
                    DocumentDAO.getInstance().updateWithSubmissionNumber(uploadedSubmission.getSubmissionNumber(), document.getId());
                    DocumentDAO.getInstance().updateWithNumberInStructure(uploadedSubmission.getNumberInStructure(), document.getId());
                }

            } catch (FileTooBigException es) {

                // An oversized file puts the document back to SAVED with a readable error message,
                // and the ServiceException ends the whole upload through the executor.
                document.setStatus(Document.DocumentStatusEnum.SAVED);
                DocumentDAO.getInstance().updateWithId("status", String.valueOf(1), document.getId(), false);
                DocumentDAO.getInstance().updateWithId("error_message", context.getString(R.string.file_too_big_msg), document.getId(), false);
                throw new ServiceException(es);
            } catch (Exception e) {

                // Any other failure leaves the document UPLOADING, a state sendDocument still
                // queues on a later run, and the original exception is rethrown.
                document.setStatus(Document.DocumentStatusEnum.UPLOADING);
                DocumentDAO.getInstance().updateWithId("status", String.valueOf(2), document.getId(), false);

                throw e;
            }

            if(uploadedSubmission != null) {
                // When the server returns a newer structure version than the local document, the
                // submission is imported again by its server id.
                if (uploadedSubmission.getStructureVersion() > document.getStructureVersion()) {
                    new ImportSubmissionTask(context, uploadedSubmission.getId()).perform();
                }

                // Context subscription happens only when this Document object is not yet flagged
                // as saved on the server, context sync is on, and documents are not deleted after
                // upload. A ContextItem is stored only if the subscription call succeeds.
                if (!document.isSavedOnServer()) {
                    if (Settings.getInstance().isSynchroContext()
                            && !Settings.getInstance().isDeleteSubmissionOnUpload()) {
                        if(ws.subscribeContext(Settings.getInstance().getVerticalMetier().getShortName(), document.getUuid())){
                            ContextItemDAO.getInstance().create(new ContextItem(document.getUuid()));
                        }
                    }
                }
                // The status column gets the ordinal of SYNCED, and error_message is cleared so an
                // earlier oversized-file message does not remain.
                document.setStatus(Document.DocumentStatusEnum.SYNCED);
                DocumentDAO.getInstance().updateWithSubmissionNumber(uploadedSubmission.getSubmissionNumber(), document.getId());
                DocumentDAO.getInstance().updateWithNumberInStructure(uploadedSubmission.getNumberInStructure(), document.getId());
                DocumentDAO.getInstance().updateWithId("updated_at", String.valueOf(uploadedSubmission.getUpdatedAt().getTime()), document.getId(), false);
                DocumentDAO.getInstance().updateWithId("sent_at", String.valueOf(uploadedSubmission.getUpdatedAt().getTime()), document.getId(), false);
                DocumentDAO.getInstance().updateWithId("current_state", uploadedSubmission.getCurrentState(), document.getId(), false);
                DocumentDAO.getInstance().updateWithId("status", String.valueOf(document.getStatus().ordinal()), document.getId(), false);
                DocumentDAO.getInstance().updateWithId("error_message", null, document.getId(), false);

                // Only the main document completes its linked task; a missing task is ignored.
                if (isMainDocument) {
                    Task currentTask = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
                    if (currentTask != null) {
                        currentTask.setStatus("completed");
                        TaskDAO.getInstance().update(currentTask);
                    }
                }

                // One analytics event tagged with the device id is logged per successful upload,
                // details included.
                Answers.getInstance().logCustom(new CustomEvent("Fiche envoye").putCustomAttribute("User", Settings.getInstance().getDeviceId()));
            }

            return true;
        }
    }
}
