/*
 * Imports one remote submission, identified by uuid, into the local database together with
 * everything it needs: its structure, the list items it references and any sub-submissions it
 * points to. perform creates the web service client and calls importSubmission. That method works
 * inside a database transaction: it gets the structure from a local copy or a download, fetches
 * missing list items, recurses into sub-submissions not yet visited, and finally writes the
 * document and its lines. processedUuids is shared across the recursion, so each uuid is imported
 * at most once per attempt, and on a token failure perform refreshes the token and repeats the
 * whole import once.
 */
package elvotia.com.core.service;

import android.content.Context;

import elvotia.com.core.R;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.SearchResultActivity;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.RemoteListItem;
import elvotia.com.core.ws.model.RemoteStructure;
import elvotia.com.core.ws.model.Submission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportSubmissionTask extends BaseServiceTask {

    /**
     * Created anew in each perform call; every private method uses it, so they can only run after
     * perform has set it.
     */
    private ElvotiaV3WS webService;
    private String uuid;
    /**
     * Uuids already entered by importSubmission during the current attempt; guards the
     * sub-submission recursion against revisiting a uuid, for example when two submissions
     * reference each other.
     */
    private HashSet<String> processedUuids;
    /**
     * Submission JSON supplied by the caller for a conflict re-import; with the first constructor
     * it stays null and every submission is downloaded.
     */
    private JSONObject conflictSubmission;

    public ImportSubmissionTask(Context context, String uuid) {
        super(context);
        this.uuid = uuid;
        this.processedUuids = new HashSet<String>();
    }

    public ImportSubmissionTask(Context context, String uuid, JSONObject jsonFromConflict) {
        super(context);
        this.uuid = uuid;
        this.processedUuids = new HashSet<String>();
        this.conflictSubmission = jsonFromConflict;
    }

    /**
     * Retries once after refreshing the token, and any failure of the retry yields false instead
     * of propagating. A ServiceException from the first attempt still propagates. Uuids visited
     * before the token failure are cleared, since that attempt was rolled back.
     */
    @Override
    public boolean perform() throws ServiceException {

        webService = new ElvotiaV3WS();

        // Read once and passed down to every web service call of this import.
        String metierShortName = Settings.getInstance().getVerticalMetier().getShortName();
        try {
            importSubmission(metierShortName, uuid);
            return true;
        } catch (TokenException e) {
            try {
                webService.refreshToken();
                processedUuids.clear();
                importSubmission(metierShortName, uuid);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    private void importSubmission(final String shortName, final String uuid) throws TokenException, ServiceException {
        // Mark as processed
        processedUuids.add(uuid);

        // 1/ download the submission and his structure
        try {
            PictbaseDB.getInstance().beginTransaction();

            // Use the given submission if we re importing a conflict
            JSONObject submissionObject;
            // The supplied conflict JSON replaces the download only for the root uuid;
            // sub-submissions reached by recursion are always fetched from the server.
            if(conflictSubmission == null || !uuid.equals(this.uuid)) {
                submissionObject = webService.getSubmission(shortName, uuid);
            } else {
                submissionObject = conflictSubmission;
            }
            // A null response, or a submission without structure id or version, is skipped
            // silently: nothing is written and the transaction is not marked successful.
            if (submissionObject != null && !submissionObject.isNull("structure_id") && !submissionObject.isNull("structure_version")) {
                Long structureId = submissionObject.getLong("structure_id");
                int structureVer = submissionObject.getInt("structure_version");
                RemoteStructure structure = resolveStructure(shortName, structureId, structureVer,
                        StructureDAO.getInstance().findByIdAndVersion(structureId, structureVer));
                Submission submission = new Submission(structure, submissionObject);
                // Runs before importDocument, so any missing list items selected by this
                // submission are already stored when its lines are built.
                importListItems(shortName, structure, submission);

                // Sub-submissions are imported depth-first and before the parent document, each in
                // its own nested call with its own begin and end transaction pair.
                for(String subSubmissionUuid : submission.getSubSubmission(structure)) {
                    if(!processedUuids.contains(subSubmissionUuid)) {
                        importSubmission(shortName, subSubmissionUuid);
                    }
                }

                importDocument(submission);
                // Reached only after the document and every sub-submission completed without an
                // exception.
                PictbaseDB.getInstance().transactionSuccessfull();
            }
        } catch (JSONException | DAOException e) {
            // JSON and DAO errors are logged and rethrown as a ServiceException, leaving the transaction unmarked. A
            // TokenException passes through to perform after finally has ended the transaction.
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw new ServiceException(e.getMessage());
        } catch(IOException e) {
            // Network failures are reported with the localized no_network message instead of the
            // exception text.
            throw new ServiceException(getContext().getString(R.string.no_network));
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }

    }

    /**
     * Writes the submission as a Document plus its Lines. If a document with the same uuid exists,
     * its id is reused so createOrUpdate updates it, its sentAt is kept, and its old lines are
     * deleted so the rebuilt set does not pile onto them.
     */
    private void importDocument(Submission submission) throws DAOException {
        Document document = new Document(submission);
        Document docExisting = DocumentDAO.getInstance().findFirstByField("uuid", submission.getId());
        if (docExisting != null) {
            document.setId(docExisting.getId());
            if (docExisting.getSentAt() != null) {
                document.setSentAt(docExisting.getSentAt());
            }
            LineDAO.getInstance().deleteByField("document_id", String.valueOf(document.getId()));
        }
        DocumentDAO.getInstance().createOrUpdate(document);

        // The structure was stored by resolveStructure beforehand, so it is reloaded here and its
        // fields are attached before initLines builds the lines.
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(submission.getStructureId(), submission.getStructureVersion());

        List<StructureField> listStructureFields = StructureFieldDAO.getInstance().findAllByStructureId(submission.getStructureId(), submission.getStructureVersion());
        for (StructureField structureField:listStructureFields){
            structure.addStructureField(structureField);
        }

        List<Line> lines = document.initLines(submission, structure, false);

        for (Line line : lines) {
            LineDAO.getInstance().createOrUpdate(line);
        }

        // Mark as downloaded when imported from the search results
        if (context instanceof SearchResultActivity) {
            // Status changes only when the task was started from the search results screen; the
            // second save writes it after the lines are stored.
            document.setStatus(Document.DocumentStatusEnum.DOWNLOADED);
        }
        DocumentDAO.getInstance().createOrUpdate(document);
    }

    /**
     * Collects the list item ids selected in the submission that are not stored locally, each
     * once, and fetches them in a single getDeletedList call. For example, selections 5, 5 and 7
     * with 7 already stored request only 5. Nothing is requested when all are present, and a null
     * response stores nothing.
     */
    private void importListItems(final String shortName, RemoteStructure structure, Submission submission)
            throws DAOException, TokenException, IOException {
        List<Long> allListItemIds = new ArrayList<Long>();

        for (Long listItemId : submission.getSelectedListItems(structure)) {
            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
            if (!allListItemIds.contains(listItemId) && item == null) {
                allListItemIds.add(listItemId);
            }
        }

        if (allListItemIds.size() > 0) {
            List<RemoteListItem> remoteListItems = webService.getDeletedList(shortName, allListItemIds, null);
            if (remoteListItems != null) {
                for (RemoteListItem remoteListItem : remoteListItems) {
                    ListItemDAO.getInstance().createOrUpdate(new ListItem(remoteListItem));
                }
            }
        }
    }

    /**
     * Returns the structure in its remote form. With no local copy (struct null) it downloads the
     * structure, stores it through handleStructure and handleRelation, tries to fetch its logo and
     * then fills in missing list items; a null download returns null. With a local copy it
     * attaches the stored fields and converts it with getStructureV3ForUpload, without a network
     * call.
     */
    private RemoteStructure resolveStructure(final String shortName, Long structureId, int structureVer, Structure struct) throws TokenException, IOException {
        RemoteStructure remoteStructure;
        if (struct == null) {
            remoteStructure = webService.getStructure(shortName, structureId, structureVer);
            // save the structure in the current thread; null when it could not be stored
            Structure structure = remoteStructure != null ? RemoteStructure.handleStructure(remoteStructure) : null;
            if (structure != null) {
                Structure.handleRelation(structure);

                try {
                    DownloadLogoTask downloadLogoTask = new DownloadLogoTask(getContext(), structure);
                    downloadLogoTask.perform();
                } catch (ServiceException e) {
                    // A logo failure is only printed; the import continues without the logo.
                    e.printStackTrace();
                }
            }
            importMissingListItems();

        } else {
            List<StructureField> listStructureFields = StructureFieldDAO.getInstance().findAllByStructureId(structureId, structureVer);
            for (StructureField structureField : listStructureFields) {
                struct.addStructureField(structureField);
            }
            remoteStructure = struct.getStructureV3ForUpload();
        }
        return remoteStructure;
    }

    /**
     * Goes through the list ids of every stored structure field, not only those of the current
     * structure, and downloads each list for which no list item with that id is found, one request
     * per list. A token error is logged and rethrown so perform can retry; a DAO error is logged
     * and ends the scan, keeping the lists already stored.
     */
    private void importMissingListItems() throws TokenException, IOException {
        try {
            List<Long> listIds = StructureFieldDAO.getInstance().findAllListIds();
            if (listIds != null) {
                for (Long listId : listIds) {
                    ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listId);
                    if (listItem == null) {
                        String metierShortName = Settings.getInstance().getVerticalMetier().getShortName();

                        List<RemoteListItem> remoteListItems = webService.getList(metierShortName, listId, null);
                        if (remoteListItems != null) {
                            for (RemoteListItem remoteListItem : remoteListItems) {
                                ListItem item = new ListItem(remoteListItem);
                                ListItemDAO.getInstance().createOrUpdate(item);
                            }
                        }
                    }
                }
            }
        } catch (TokenException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        } catch (DAOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
