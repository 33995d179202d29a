/*
 * Imports every submission the server returns for one structure id into the local database.
 * perform downloads the submission list and hands each entry to importSubmission, which resolves
 * its structure, fetches missing list items and writes the document and lines inside a transaction
 * of its own. JSON, DAO and token errors for a single submission are logged inside
 * importSubmission; a token error sets tokenFailed, which perform checks after each entry so it
 * can stop early and return false. Sub-submissions are not followed and the token is not refreshed
 * here.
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
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.RemoteListItem;
import elvotia.com.core.ws.model.RemoteStructure;
import elvotia.com.core.ws.model.Submission;
import elvotia.com.core.ws.model.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportSubmissionsTask extends BaseServiceTask {

    private ElvotiaV3WS webService;
    /**
     * Read from Settings at the start of each perform and passed to importListItems.
     */
    private Token token;
    private String shortName;
    /**
     * Reset at the start of perform and set by importSubmission on a token error, so the loop
     * stops right after that entry.
     */
    private boolean tokenFailed;

    /**
     * Id used to request the submissions list; inside importSubmission a local variable read from
     * each submission shadows it.
     */
    private long structureId;

    public ImportSubmissionsTask(Context context, long structureId) {
        super(context);
        this.structureId = structureId;
    }

    @Override
    public boolean perform() throws ServiceException {
        boolean result = false;
        webService = new ElvotiaV3WS();
        tokenFailed = false;

        this.token = Settings.getInstance().getToken();

        shortName = Settings.getInstance().getVerticalMetier().getShortName();

        try {
            // A response without a submissions array throws JSONException, which, like a
            // TokenException from this request, makes perform return false without importing
            // anything.
            JSONArray submissionsArray = webService.getSubmissionsByStructure(shortName, structureId).getJSONArray("submissions");
            for (int i = 0; i < submissionsArray.length(); i++) {
                importSubmission(submissionsArray.getJSONObject(i));
                // Submissions imported before the token failure stay stored, since each one had
                // its own transaction.
                if (tokenFailed) {
                    return false;
                }
            }
            result = true;
        } catch (TokenException | JSONException e) {
        } catch(IOException e) {
            // An IOException from any submission aborts the remaining ones and surfaces as the
            // localized no_network message.
            throw new ServiceException(getContext().getString(R.string.no_network));
        }
        return result;
    }

    /**
     * Each submission gets its own transaction, so a failing one is logged and skipped while the
     * others still import; a token failure is recorded so perform stops. Only an IOException
     * leaves this method.
     */
    private void importSubmission(JSONObject submissionObject) throws IOException {
        // 1/ download the submission and his structure
        try {
            PictbaseDB.getInstance().beginTransaction();

            // Entries without a structure id or version are skipped, and the transaction ends
            // without being marked successful.
            if (submissionObject != null && !submissionObject.isNull("structure_id") && !submissionObject.isNull("structure_version")) {
                Long structureId = submissionObject.getLong("structure_id");
                int structureVer = submissionObject.getInt("structure_version");
                Structure structExisting = StructureDAO.getInstance().findByIdAndVersion(structureId, structureVer);

                RemoteStructure remoteStruct = resolveStructure(shortName, structureId, structureVer,
                        structExisting);

                Submission submission = new Submission(remoteStruct, submissionObject);
                // List items are fetched before importDocument builds the lines.
                importListItems(this.token, shortName, remoteStruct, submission);
                importDocument(submission);

                // Reached only when the structure, list items and document were all handled
                // without an exception; after any caught exception this submission is not marked
                // successful.
                PictbaseDB.getInstance().transactionSuccessfull();
            }
        } catch (JSONException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (DAOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (TokenException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
            tokenFailed = true;
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }
    }

    /**
     * Writes the submission as a Document and its Lines. An existing document with the same uuid
     * keeps its id, so createOrUpdate updates it, and its old lines are deleted before the rebuilt
     * ones are saved. The structure is reloaded and its fields attached before initLines uses it,
     * and the document is saved a second time after the lines.
     */
    private void importDocument(Submission submission) throws DAOException {
        Document document = new Document(submission);
        Document docExisting = DocumentDAO.getInstance().findFirstByField("uuid", submission.getId());
        if (docExisting != null) {
            document.setId(docExisting.getId());
            LineDAO.getInstance().deleteByField("document_id", String.valueOf(document.getId()));
        }
        DocumentDAO.getInstance().createOrUpdate(document);

        Structure structure = StructureDAO.getInstance().findByIdAndVersion(submission.getStructureId(), submission.getStructureVersion());

        List<StructureField> listStructureFields = StructureFieldDAO.getInstance().findAllByStructureId(submission.getStructureId(), submission.getStructureVersion());
        for (StructureField structureField:listStructureFields){
            structure.addStructureField(structureField);
        }

        List<Line> lines = document.initLines(submission, structure, false);

        for (Line line:lines){
            LineDAO.getInstance().createOrUpdate(line);
        }
        DocumentDAO.getInstance().createOrUpdate(document);
    }

    /**
     * Gathers the selected list item ids missing locally, each once, and requests them in one
     * getDeletedList call. For example, selections 3, 3 and 8 with 8 already stored request only
     * 3. Nothing is requested when none are missing.
     */
    private void importListItems(Token token, final String shortName, RemoteStructure structure, Submission submission)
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
     * With no local structure, downloads it, stores it through handleStructure and handleRelation,
     * attempts its logo and then fills missing list items; a null download yields null. With a
     * local structure, its stored fields are attached and it is converted with
     * getStructureV3ForUpload without network access.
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
     * Scans the list ids of all stored structure fields and downloads each list that has no list
     * item under that id. Token errors are logged and rethrown up to importSubmission, which sets
     * tokenFailed; DAO errors are logged and end the scan.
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
