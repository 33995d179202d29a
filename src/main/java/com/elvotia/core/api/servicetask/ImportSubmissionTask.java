/*
 * Downloads one submission by UUID and stores it locally, importing each sub-submission it
 * references first, depth-first, so that child documents are stored before their parent. perform
 * creates the web service used by all helpers. importSubmissionRecursive resolves the structure,
 * fetching the structure, its logos and any missing lists when it is not stored locally. It then
 * requests missing list items, recurses into sub-UUIDs that have not been visited, and calls
 * saveSubmission to write the document and its lines. visitedUuids is shared across the recursion,
 * so a UUID is fetched at most once per task.
 */
package com.elvotia.core.api.servicetask;

import android.content.Context;

import com.elvotia.core.R;
import com.elvotia.core.api.ElvotiaV3WS;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.search.SearchResultActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportSubmissionTask extends BaseServiceTask {

    /**
     * Created in perform; the helpers use it, so they run only after perform has started.
     */
    private ElvotiaV3WS webService;

    private String submissionUuid;
    /**
     * Kept for the lifetime of the task instance and never cleared, so a second perform call skips
     * sub-UUIDs already visited.
     */
    private HashSet<String> visitedUuids;

    public ImportSubmissionTask(Context context, String submissionUuid) {
        super(context);
        this.submissionUuid = submissionUuid;
        this.visitedUuids = new HashSet<>();
    }

    /**
     * Requests only the selected list item ids that have no local row, without duplicates.
     * ActiveListItemSyncConsumer handles the items that are returned, and a failure is logged at
     * SEVERE level.
     */
    private void syncMissingListItems(RemoteStructure remoteStructure, Submission submission) {
        ArrayList<Long> itemsIdToSync = new ArrayList<>();
        for (Long itemId : submission.getSelectedListItems(remoteStructure)) {
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(itemId);

            if (!itemsIdToSync.contains(itemId) && item == null) {
                itemsIdToSync.add(itemId);
            }
        }
        if (!itemsIdToSync.isEmpty()) {
            ApiDataRepository.INSTANCE.getDeletedListItems(itemsIdToSync)
                    .doOnSuccess(ActiveListItemSyncConsumer.INSTANCE)
                    .subscribe(items -> { }, throwable -> ElvotiaLogger.log(Level.SEVERE, throwable.getMessage(), new Exception(throwable)));
        }
    }

    /**
     * Check we have the structure locally. Else, we recover from webService.
     * @param verticalShortName The vertical name
     * @param structureId The structure ID
     * @param structureVersion The structure version
     * @param structure The local structure
     * @return The structure
     * @throws IOException if a web service call fails
     */
    private RemoteStructure resolveStructure(String verticalShortName, Long structureId, int structureVersion, Structure structure) throws IOException {
        RemoteStructure remoteStructure;
        // When no local structure is given, a null server response makes this method return null.
        if (structure == null) {
            remoteStructure = webService.getStructure(verticalShortName, structureId, structureVersion);
            if (remoteStructure != null) {
                // Save the structure
                Structure modelStructure = RemoteStructure.handleStructure(remoteStructure);
                Structure.handleRelation(modelStructure);
                new DownloadLogosTask(getContext(), Collections.singletonList(modelStructure)).perform();
            }

            // Check we have a list item locally. Else download it.
            List<Long> listIds = StructureFieldDAO.getInstance().findAllListIds();
            for (Long idList : listIds) {
                ListItem listItemDb = ListItemDAO.getInstance().findByPrimaryKey(idList);
                if (listItemDb == null) {
                    // The vertical short name here is read from Settings again instead of from the
                    // parameter; perform takes it from the same setting.
                    webService.getList(Settings.getInstance().getVerticalMetier().getShortName(), idList, null);
                }
            }
        } else {
            List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structureId, structureVersion);
            for (StructureField structureField : structureFields) {
                structure.addStructureField(structureField);
            }
            remoteStructure = structure.getStructureV3ForUpload();
        }
        return remoteStructure;
    }

    /**
     * Import submission data with sub-submission as recursive.
     * @param verticalShortName The vertical name
     * @param submissionUuid The submission UUID
     * @throws ServiceException if the network is not available
     */
    private void importSubmissionRecursive(String verticalShortName, String submissionUuid) throws ServiceException {
        // Push UUID to prevent from loop.
        visitedUuids.add(submissionUuid);
        // The UUID is recorded before the fetch, so a sub-submission that points back to an
        // ancestor does not trigger a second download.
        try {
            // Get submissions from server
            JSONObject json = webService.getSubmission(verticalShortName, submissionUuid);
            // A missing response or a missing structure id or version stores nothing, but the UUID
            // stays marked as visited.
            if (!(json == null || json.isNull("structure_id") || json.isNull("structure_version"))) {

                // We check that we have the structure associated to the submission.
                // If it does not exist, we recover from webService.
                Long structureId = json.getLong("structure_id");
                int structureVersion = json.getInt("structure_version");

                Structure structure = StructureDAO.getInstance().findByIdAndVersion(structureId, structureVersion);
                RemoteStructure remoteStructure = resolveStructure(verticalShortName, structureId, structureVersion, structure);

                Submission submission = new Submission(remoteStructure, json);

                // Request the list items which are not available locally
                syncMissingListItems(remoteStructure, submission);

                // Recursive loading sub-submission first.
                // Do not sync if we've already sync it.
                List<String> subUuids = submission.getSubSubmission(remoteStructure);
                // Children are saved before the parent. An IOException in any child propagates as
                // a ServiceException, and then the parent is not saved.
                for (String subUuid : subUuids) {
                    if (!visitedUuids.contains(subUuid)) {
                        importSubmissionRecursive(verticalShortName, subUuid);
                    }
                }
                // Save submission.
                saveSubmission(submission);
            }
        } catch (JSONException e) {
            // A JSON error only skips this submission; the call returns normally, so its parent is
            // still saved.
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (IOException e) {
            throw new ServiceException(getContext().getString(R.string.no_network));
        }
    }

    private void saveSubmission(Submission submission) {
        Document document = new Document(submission);

        Document existing = DocumentDAO.getInstance().findFirstByField("uuid", submission.getId());
        // The row id, the sent-at time and the assigned-to-me flag are copied from the stored
        // document, and the old lines are deleted before the new set is written.
        if (existing != null) {
            document.setId(existing.getId());
            if (existing.getSentAt() != null) {
                document.setSentAt(existing.getSentAt());
            }
            document.setAssignedToMe(existing.isAssignedToMe());
            LineDAO.getInstance().deleteByField("document_id", String.valueOf(document.getId()));
        }

        DocumentDAO.getInstance().createOrUpdate(document);

        // We Reload the structure
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(submission.getStructureId(), submission.getStructureVersion());
        List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(submission.getStructureId(), submission.getStructureVersion());
        for (StructureField structureField : structureFields) {
            structure.addStructureField(structureField);
        }

        // lines
        for (Line line : document.initLines(submission, structure, false)) {
            LineDAO.getInstance().createOrUpdate(line);
        }

        // The DOWNLOADED status is set only when the task runs with a SearchResultActivity as its
        // context; otherwise the status comes from the Document constructor.
        if (getContext() instanceof SearchResultActivity) {
            document.setStatus(Document.DocumentStatusEnum.DOWNLOADED);
        }
        // The representation and title are filled after the lines are stored, and the second
        // createOrUpdate saves them.
        document.fillRepresentationAndTitle(getContext());
        DocumentDAO.getInstance().createOrUpdate(document);
    }


    @Override
    public boolean perform() throws ServiceException {
        webService = new ElvotiaV3WS();
        String verticalShortName = Settings.getInstance().getVerticalMetier().getShortName();

        importSubmissionRecursive(verticalShortName, submissionUuid);
        // Always returns true: failures either throw ServiceException or skip submissions
        // silently.
        return true;
    }
}
