/*
 * Pages through broadcast submissions from the web service and, for each JSON submission, either
 * deletes the matching local document, skips it, or creates or updates it as a broadcast reference
 * document. perform fills the webService, verticalShortName and readableChannels fields, which
 * importBroadcastSubmission and the channel checks read, so it must run before any import. Missing
 * structures, logos and list items are fetched on demand, and missing sub-submissions are imported
 * through ImportSubmissionTask. The server time from the first page is saved only when every page
 * request returned a response, and a stored server time of 0 first wipes all local broadcast
 * submissions.
 */
package com.elvotia.core.api.servicetask;

import android.content.Context;

import com.elvotia.core.R;
import com.elvotia.core.api.ElvotiaV3WS;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.remotemodel.Submission;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.DCRepresentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ImportBroadcastSubmissionsTask extends BaseServiceTask {

    private String verticalShortName;
    /**
     * Channel names the user may read, replaced in perform from PermissionDAO; while it is still
     * empty, every channel check returns false.
     */
    private Set<String> readableChannels = new HashSet<>();
    private ElvotiaV3WS webService;

    public ImportBroadcastSubmissionsTask(Context context) {
        super(context);
    }

    /**
     * Returns true when at least one entry of channels is also in readableChannels, and false for
     * an empty array. Example: channels ["a","b"] with readable {"b"} keeps {"b"} after retainAll
     * and returns true.
     */
    private boolean intersectsReadableChannels(JSONArray channels) throws JSONException {
        boolean retVal = false;
        if (channels.length() > 0) {
            Set<String> submissionChannels = new HashSet<>(channels.length());
            for (int i = 0; i < channels.length(); i++) {
                submissionChannels.add(channels.getString(i));
            }

            // retainAll runs on the local copy, so readableChannels itself is left unchanged.
            submissionChannels.retainAll(readableChannels);

            retVal = !submissionChannels.isEmpty();
        }
        return retVal;
    }

    /**
     * Rules for a submission whose structure id and version are set: an existing document is
     * deleted when the server sets deleted_at, or when neither the incoming channels nor the
     * stored channels are readable. A new submission that is readable and not deleted is imported.
     * Any other submission is imported only when the local document was sent or broadcast no later
     * than the incoming updated_at.
     */
    private void importBroadcastSubmission(JSONObject jsonSubmission) throws IOException, JSONException, ServiceException {
        // Only submissions bound to a structure id and version are imported
        if (jsonSubmission == null || jsonSubmission.isNull("structure_id") || jsonSubmission.isNull("structure_version"))
            return;

        String uuid = jsonSubmission.getString("id");
        // Local lookup by the server "id"; a null result means the submission is new on this
        // device.
        Document existingDocument = DocumentDAO.getInstance().findByUuid(uuid);

        boolean deleteExisting = false;

        if (existingDocument != null) {
            // deleted_at is checked before the channels, so a deleted submission is removed even
            // when it is still readable.
            if (!jsonSubmission.isNull("deleted_at")) {
                deleteExisting = true;
            } else if (!isInReadableChannels(jsonSubmission)) {
                // The stored channels are JSON array text; a null value counts as not readable, so
                // the document is deleted.
                String existingChannels = existingDocument.getChannels();
                boolean isInReadableChannels = existingChannels != null && intersectsReadableChannels(new JSONArray(existingChannels));
                deleteExisting = !isInReadableChannels;
            }

        }

        // deleteExisting can only become true inside the branch where existingDocument was found.
        if (deleteExisting) {
            Timber.d("Delete submission: %s", existingDocument.getUuid());
            DocumentDAO.getInstance().delete(existingDocument.getId());
            return;
        }
        // A new, readable and not deleted submission is imported directly
        if (!(existingDocument == null && isInReadableChannels(jsonSubmission) && jsonSubmission.isNull("deleted_at"))) {
            // Check this submission is more recent than reference submissions
            Date updatedAt = new Date(jsonSubmission.getLong("updated_at") * 1000);

            // updated_at is in seconds and is multiplied by 1000 to compare it with milliseconds:
            // 1700 becomes 1,700,000 ms. A local document counts only if it is sent or broadcast
            // and its sent-at time is at or before that value.
            boolean existingDocumentIsRecent
                    = existingDocument != null                                                          // exists
                    && (existingDocument.isSent()                                                       // == sent
                        || existingDocument.getStatus() == Document.DocumentStatusEnum.BROADCAST         // or == broadcast
                        )
                    && existingDocument.getSentAt().getUTCTimeInMillis() <= updatedAt.getTime();        // and is older than new updatedAt

            // This branch is reached for new submissions that are deleted or unreadable, and for
            // existing documents that were kept. A new submission always fails
            // existingDocumentIsRecent, so it returns here with no local change.
            boolean isToBroadcast = existingDocumentIsRecent && isInReadableChannels(jsonSubmission); // and has read rights

            // Process existingDocument if it has been sent !
            if (!isToBroadcast) {
                // Nothing explicit to do
                // Submission doesn't exist locally or it is an old document.
                Timber.d("Nothing explicit to do for local submission: " + uuid + " Deleting it!");
                // The return leaves the local database untouched for this submission.
                return;
            }
        }

        /*
         * We check that we have the structure associated to the submission.
         * If it does not exist, we recover from webService.
         */
        Long structureId = jsonSubmission.getLong("structure_id");
        int structureVersion = jsonSubmission.getInt("structure_version");

        // A local structure is used when it exists; otherwise the structure is fetched from the
        // server.
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(structureId, structureVersion);
        RemoteStructure remoteStructure;

        if (structure == null) {
            // A fetched structure is stored through handleStructure and handleRelation, and its
            // logos are downloaded; a null response leaves remoteStructure null for the Submission
            // constructor.
            remoteStructure = webService.getStructure(verticalShortName, structureId, structureVersion);

            if (remoteStructure != null) {
                Structure modelStructure = RemoteStructure.handleStructure(remoteStructure);
                Structure.handleRelation(modelStructure);

                new DownloadLogosTask(getContext(), Collections.singletonList(modelStructure)).perform();
            }
            // After a fetch, getList is requested for each list id used by any stored structure
            // field whose ListItem row is missing, not only for the fields of this structure.
            List<Long> listIds = StructureFieldDAO.getInstance().findAllListIds();
            for (Long idList : listIds) {
                ListItem listItemDb = ListItemDAO.getInstance().findByPrimaryKey(idList);
                if (listItemDb == null) {
                    webService.getList(verticalShortName, idList, null);
                }
            }
        } else {
            // The stored fields are attached so that getStructureV3ForUpload builds the remote
            // form with its fields.
            List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structureId, structureVersion);
            for (StructureField structureField : structureFields) {
                structure.addStructureField(structureField);
            }
            remoteStructure = structure.getStructureV3ForUpload();
        }

        Submission submission = new Submission(remoteStructure, jsonSubmission);

        // Create or update the submission
        Timber.d("Create or update submission: %s", submission.getId());
        // Sub-submission
        List<String> subUuids = submission.getSubSubmission(remoteStructure);

        // A missing sub-submission is imported, read back and marked broadcast together with its
        // relations. An existing one only has its SYNCED documents promoted. In both cases its
        // cached representation is invalidated.
        for (String subUuid : subUuids) {
            Document subDoc = DocumentDAO.getInstance().findFirstByField("uuid", subUuid);
            if (subDoc == null) {
                ImportSubmissionTask task = new ImportSubmissionTask(context, subUuid);
                task.perform();

                // The document is read back because ImportSubmissionTask.perform returns only a
                // flag; it stays null if that import stored nothing, for example when the JSON
                // lacked a structure id.
                subDoc = DocumentDAO.getInstance().findFirstByField("uuid", subUuid);
                if (subDoc != null) broadcastWithRelations(subDoc);
            } else {
                // Update relations if necessary
                markSyncedAsBroadcast(subDoc);
            }

            if (subDoc != null) {
                DCRepresentation.invalidateRepresentation(subDoc);
            }
        }

        // Collects each selected list item id that has no local row, without duplicates. Example:
        // ids [5, 5, 7] with only 7 stored give [5].
        ArrayList<Long> itemsIdToSync = new ArrayList<>();
        for (Long itemId : submission.getSelectedListItems(remoteStructure)) {
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(itemId);

            if (!itemsIdToSync.contains(itemId) && item == null) {
                itemsIdToSync.add(itemId);
            }
        }

        if (!itemsIdToSync.isEmpty()) {
            // ListItemSyncConsumer handles the items that are returned; an error is only logged
            // and does not stop this import.
            ApiDataRepository.INSTANCE.getDeletedListItems(itemsIdToSync)
                    .doOnSuccess(ListItemSyncConsumer.INSTANCE)
                    .subscribe(listItems -> { }, error -> Timber.w(error));
        }

        // Create or update the submission
        Document document = new Document(submission);

        Document existing = DocumentDAO.getInstance().findFirstByField("uuid", submission.getId());
        // The existing row id is reused so createOrUpdate overwrites it, and the local sent-at
        // time is kept. Old lines are deleted because the full set is rebuilt below.
        if (existing != null) {
            document.setId(existing.getId());
            if (existing.getSentAt() != null) {
                document.setSentAt(existing.getSentAt());
            }
            LineDAO.getInstance().deleteByField("document_id", String.valueOf(document.getId()));
        }

        // Every document imported here is stored as a broadcast reference, whatever status the
        // server data gave it.
        document.setStatus(Document.DocumentStatusEnum.BROADCAST);
        document.setReference(true);

        // The document row is written before its lines are built and is written again after them.
        DocumentDAO.getInstance().createOrUpdate(document);

        // Reload the structure
        structure = StructureDAO.getInstance().findByIdAndVersion(submission.getStructureId(), submission.getStructureVersion());
        // The structure is read again from the database with its fields, so a structure fetched
        // above is now available as a local model.
        List<StructureField> structureFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(submission.getStructureId(), submission.getStructureVersion());
        for (StructureField structureField : structureFields) {
            structure.addStructureField(structureField);
        }

        // lines
        for (Line line : document.initLines(submission, structure, false)) {
            LineDAO.getInstance().createOrUpdate(line);
        }

        DocumentDAO.getInstance().update(document);

        // The cached representation of the document found at the start is dropped so that it is
        // rebuilt from the new data.
        if (existingDocument != null) {
            DCRepresentation.invalidateRepresentation(existingDocument);
        }
    }

    /**
     * Sets BROADCAST on the document and, depth-first, on every detail document reached through
     * its relations, whatever their current status.
     */
    private void broadcastWithRelations(Document document) {
        document.setStatus(Document.DocumentStatusEnum.BROADCAST);
        DocumentDAO.getInstance().update(document);

        // Sub-submission
        for (DocumentRelation documentRelation : document.getRelation()) {
            Document subDoc = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());
            if (subDoc != null) {
                broadcastWithRelations(subDoc);
            }
        }
    }

    /**
     * Only documents in SYNCED status are promoted; documents in other statuses keep their status,
     * but their detail documents are still visited.
     */
    private void markSyncedAsBroadcast(Document document) {
        if (document.getStatus() == Document.DocumentStatusEnum.SYNCED) {
            document.setStatus(Document.DocumentStatusEnum.BROADCAST);
            DocumentDAO.getInstance().update(document);
        }

        // Sub-submission
        for (DocumentRelation documentRelation : document.getRelation()) {
            Document subDoc = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());
            if (subDoc != null) {
                markSyncedAsBroadcast(subDoc);
            }
        }
    }

    /**
     * getJSONArray throws JSONException when "channels" is absent or is not an array; perform
     * catches that exception and returns false.
     */
    private boolean isInReadableChannels(JSONObject jsonSubmission) throws JSONException {
        JSONArray channels = jsonSubmission.getJSONArray("channels");
        return intersectsReadableChannels(channels);
    }

    @Override
    public boolean perform() throws ServiceException {
        webService = new ElvotiaV3WS();
        verticalShortName = Settings.getInstance().getVerticalMetier().getShortName();
        readableChannels = PermissionDAO.getInstance().getReadableChannels();
        // By default, serverTime is 1
        long serverTime = 1;
        // A stored value of 0 means no full sync has completed, so all local broadcast submissions
        // are deleted before importing.
        long lastServerTime = Settings.getInstance().getBroadcastSubmissionsServerTime();
        int page = 0;
        // pageCount starts at 1 so that the loop requests page 0 at least once.
        int pageCount = 1;
        boolean result = true;
        int processed = 0;

        // Clean old broadcastSubmissions
        if (lastServerTime == 0) {
            DocumentDAO.getInstance().deleteAllBroadcastSubmissions();
        }

        try {
            while (page < pageCount) {
                // Get submissions from server
                JSONObject broadcastSubmissionsResponse = webService.getBroadcastSubmissions(verticalShortName, page, lastServerTime);
                // result reflects only the latest response; a null response ends the loop and
                // keeps the server time from being stored.
                result = broadcastSubmissionsResponse != null;
                if (broadcastSubmissionsResponse != null) {
                    JSONArray submissions = broadcastSubmissionsResponse.getJSONArray("submissions");

                    int itemCount = submissions.length();
                    // An empty page returns true at once, so no server time is stored, even when
                    // earlier pages were imported.
                    if (itemCount == 0) {
                        return true;
                    }
                    // total_count falls back to the size of the current page and is used only for
                    // progress reporting.
                    int totalCount = broadcastSubmissionsResponse.optInt("total_count", itemCount);

                    for (int i = 0; i < itemCount; i++) {
                        // Broadcast the progression
                        BroadcastHelper.broadcastBroadcastSubmissionsSyncProgress(processed, totalCount);
                        // processed keeps counting across pages, so with two pages of 50 and a
                        // total of 100, progress runs from 0 to 99.
                        importBroadcastSubmission(submissions.getJSONObject(i));

                        processed++;
                    }

                    if (page == 0) {
                        // Only the first page sets serverTime; a missing server_time key gives 0,
                        // and the next run then starts with a full resync.
                        serverTime = broadcastSubmissionsResponse.optLong("server_time");
                    }
                    // Get the total number of page.
                    pageCount = broadcastSubmissionsResponse.optInt("total_pages", itemCount);

                    // A null or absent next_page sets page to pageCount, which ends the loop.
                    // Otherwise the loop jumps to next_page, which falls back to 1. Example:
                    // total_pages 3 and next_page 1 fetch page 1 next.
                    if (broadcastSubmissionsResponse.isNull("next_page")) {
                        page = pageCount;
                    } else {
                        page = broadcastSubmissionsResponse.optInt("next_page", 1);
                    }
                } else {
                    // Web service failure
                    break;
                }
            }
            // The server time is only stored once all pages were fetched
            if (result) {
                Settings.getInstance().setBroadcastSubmissionsServerTime(serverTime);
            }
            return result;
        } catch (JSONException e) {
            // A malformed response is only logged; the method then returns false without storing a
            // server time.
            Timber.w(e);
        } catch (IOException e) {
            Timber.d(e);
            // Any I/O failure during the import is reported as a no_network ServiceException.
            throw new ServiceException(getContext().getString(R.string.no_network));
        }
        return false;
    }
}
