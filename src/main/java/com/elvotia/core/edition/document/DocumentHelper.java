/*
 * Static helpers that act on documents in the local database. They duplicate submissions, with a
 * workflow start-state check and relation repointing; mark documents for local editing or as saved
 * on the server; work out a map position; and choose status colours and icons. A document's colour
 * comes from its workflow state when the document has a state and its structure has a workflow.
 * Otherwise it comes from the colour of the list item chosen in the structure's functional-status
 * field. The DAASubmission overload does only the functional-status step, reading the status from
 * the submission's items map. Workflow data comes from a WorkflowLocalSource resolved through
 * Koin.
 */
package com.elvotia.core.edition.document;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.elvotia.air.api.models.DAAItems;
import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.WorkflowLocalSource;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Workflow;
import com.elvotia.core.data.model.WorkflowState;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

public class DocumentHelper {

    private DocumentHelper() {

    }

    /**
     * @param activityContext Used for starting an activity
     * @param docIds          documents ids to duplicate
     * @param relationId      if ids contains only one document id this allow to add the relation to the master
     */
    public static Document duplicateSubmission(@NonNull Context activityContext, @NonNull List<Long> docIds, Long relationId) {
        // Only the single-id path returns the copy and opens it for editing. With several ids each
        // document is copied, relationId is ignored and null is returned; for example [5] returns
        // the copy of 5, while [5, 6] makes two copies and returns null. An empty list makes no
        // copies and returns null.
        Document newDocument = null;

        if (docIds.size() == 1) {
            Document sourceDocument = DocumentDAO.getInstance().findByPrimaryKey(docIds.get(0));

            Structure structure = StructureDAO.getInstance().findByIdAndVersion(sourceDocument.getStructureId(), sourceDocument.getStructureVersion());

            WorkflowLocalSource workflowLocalSource = KoinJavaComponent.get(WorkflowLocalSource.class);
            // Check if we're in the start state of the current workflow
            if (structure.getWorkflowId() != null) {
                Workflow workflow = workflowLocalSource.getWorkflow(structure.getWorkflowId());

                if (workflow != null) {
                    WorkflowState currentState = workflow.getStateFromId(sourceDocument.getCurrentState());
                    if (currentState != null && !workflow.workflowProperties.getStartState().equals(currentState.getId())) {
                        Toast.makeText(activityContext, activityContext.getString(R.string.impossible_to_duplicate_error), Toast.LENGTH_LONG).show();
                        return null;
                    }

                    // Clear the current state
                    newDocument = DocumentDAO.getInstance().createFromDocument(sourceDocument);
                    newDocument.setCurrentState(null);
                    DocumentDAO.getInstance().update(newDocument);
                }
            }

            if (newDocument == null) {
                newDocument = DocumentDAO.getInstance().createFromDocument(sourceDocument);
            }

            // Update the relation with the new item
            DocumentRelation docRelation = DocumentRelationDAO.getInstance().findByPrimaryKey(relationId);
            Long newRelationId = DAConstants.UNKNOWN_ID;
            if (docRelation != null) {
                docRelation.setDetailDocumentId(newDocument.getId());
                DocumentRelationDAO.getInstance().update(docRelation);
                newRelationId = docRelation.getId();
            }

            // Starts editing of the copy, passing its id and the repointed relation id, or
            // UNKNOWN_ID.
            CustomActions.EDIT_ITEM.perform(activityContext, 10, newDocument.getId(), newRelationId);
        } else {
            for (Long docId : docIds) {
                Document sourceDoc = DocumentDAO.getInstance().findByPrimaryKey(docId);
                DocumentDAO.getInstance().createFromDocument(sourceDoc);
            }
        }

        return newDocument;
    }

    /**
     * A document will be in edit local mode.
     * For that we will set local to true.
     *
     * @param activity
     * @param docIds
     */
    public static void edit(Context activity, List<Long> docIds) {
        // Null arguments are ignored without error, and ids with no stored document are skipped;
        // each found document is flagged local and saved.
        if (activity == null || docIds == null) return;

        BaseDAO dao = DocumentDAO.getInstance();

        for (Long docId : docIds) {
            Document document = (Document) dao.findByPrimaryKey(docId);

            if (document != null) {
                document.setLocal(true);
                DocumentDAO.getInstance().update(document);
            }
        }
    }

    /**
     * Starts from the stored latitude and longitude, used only when both are set. If the structure
     * names a location field and that field yields a position for this document, that position
     * replaces the stored one. Returns null when neither gives a position.
     */
    public static LatLng getDocumentPosition(Document document) {
        LatLng position = null;

        if (document.getLatitude() != null && document.getLongitude() != null) {
            position = new LatLng(document.getLatitude(), document.getLongitude());
        }

        Structure structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
        if (structure != null && !TextUtils.isEmpty(structure.getLocation())) {
            StructureField location = StructureFieldDAO.getInstance().findByStructureIdVersionAndName(structure.getId(), structure.getVersion(), structure.getLocation());
            if (location != null) {
                LatLng lastPosition = location.getLocation(document);
                if (lastPosition != null) position = lastPosition;
            }
        }

        return position;
    }

    /**
     * The default is fully transparent (alpha 00). When the document has a state and the structure
     * a workflow, only the workflow state's colour is tried; an unknown state or workflow keeps
     * the default and the functional-status field is not consulted.
     */
    public static int getDocumentStatusColor(Document document) {
        // Retrieve the documentStatusColor
        int documentStatusColor = Color.parseColor("#00FFFFFF");

        Structure structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
        if (structure != null) {
            String currentState = document.getCurrentState();
            String workflowId = structure.getWorkflowId();

            if (currentState != null && workflowId != null) {
                WorkflowLocalSource workflowLocalSource = KoinJavaComponent.get(WorkflowLocalSource.class);
                Workflow workflow = workflowLocalSource.getWorkflow(workflowId);

                if (workflow != null) {
                    WorkflowState state = workflow.getStateFromId(currentState);

                    if (state != null) {
                        documentStatusColor = Color.parseColor(state.getColor());
                    }
                }
            } else {
                // A functional status id of null or 0 or less means the structure has no status
                // field, so the default is kept.
                Long functionalStatusId = structure.getFunctionalStatus();

                if (functionalStatusId != null && functionalStatusId > 0L) {
                    Line documentStatusLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), functionalStatusId);
                    if (documentStatusLine != null && documentStatusLine.getValue() != null) {
                        try {
                            // The status line stores a list item id. A non-numeric value or an
                            // unparseable colour is caught.
                            Long listItemId = Long.parseLong(documentStatusLine.getValue());
                            ListItem documentStatus = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                            String color = documentStatus != null ? documentStatus.getColor() : null;
                            if (!TextUtils.isEmpty(color)) {
                                documentStatusColor = Color.parseColor(color);
                            }
                        } catch (IllegalArgumentException nfe) {
                            // NumberFormatException extends IllegalArgumentException, which
                            // Color.parseColor also throws, so this one catch covers both a bad id
                            // and a bad colour string.
                            Timber.i(nfe, "NumberFormatException while computing document color");
                        }
                    }
                }
            }
        }
        return documentStatusColor;
    }

    /**
     * Returns the document's status icon
     *
     * @param document
     * @return
     */
    public static String getStatusIcon(Document document) {
        // Only local documents get an icon; a null or non-local document gets an empty string.
        return document != null && document.isLocal()
                ? getStatusIcon(document.getStatus())
                : "";
    }

    /**
     * Returns the document's status icon color
     *
     * @param document
     * @return
     */
    public static int getStatusIconColor(Context context, Document document) {
        // Non-local or null documents get plain white.
        return document != null && document.isLocal()
                ? getStatusIconColor(context, document.getStatus())
                : Color.parseColor("#FFFFFF");
    }

    /**
     * set saved on server flag for documents ids and their detail master relations
     *
     * @param documentsIds
     */
    public static void saveLocally(Context context, List<Long> documentsIds) {
        // Marks each listed document and its directly related detail documents as saved on the
        // server, inside one transaction. Null or empty input does nothing.
        if (context == null || documentsIds == null || documentsIds.isEmpty()) {
            return;
        }

        // The transaction is opened before the try so that the finally always ends it.
        // transactionSuccessfull is reached only when no exception was thrown, so a failure ends
        // the transaction without it being marked successful.
        PictbaseDB.getInstance().beginTransaction();
        try {

            BaseDAO documentDAO = DocumentDAO.getInstance();
            BaseDAO documentRelationDAO = DocumentRelationDAO.getInstance();
            StructureRelationDAO structureRelationDAO = StructureRelationDAO.getInstance();
            Document document;

            List<StructureRelation> structureRelations;
            for (Long docId : documentsIds) {
                document = (Document) documentDAO.findByPrimaryKey(docId);
                if (document != null) {
                    document.setSavedOnServer(true);

                    // For each relation defined on the document's structure, all document
                    // relations of that structure relation are loaded and filtered down to those
                    // whose master is this document. Only one level is handled: details of details
                    // are flagged only if their own ids are in the list.
                    structureRelations = structureRelationDAO.findByStructure(
                            document.getStructureId(), document.getStructureVersion());
                    if (structureRelations != null) {
                        List docRelations;
                        for (StructureRelation structureRelation : structureRelations) {
                            docRelations = documentRelationDAO.findAllByField(
                                    "structure_relation_id",
                                    String.valueOf(structureRelation.getId()), null);
                            if (docRelations != null) {
                                for (DocumentRelation relation : (List<DocumentRelation>) docRelations) {
                                    // We want to set saved on server flag only on the details
                                    if (relation.getMasterDocumentId().equals(docId)) {
                                        Document detailDocument = (Document) documentDAO.findByPrimaryKey(
                                                relation.getDetailDocumentId());
                                        if (detailDocument != null) {
                                            detailDocument.setSavedOnServer(true);
                                            DocumentDAO.getInstance().update(detailDocument);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The master is saved after its details, within the same transaction.
                    DocumentDAO.getInstance().update(document);
                }
            }
            // Transaction is successful only if all updates succeeded
            PictbaseDB.getInstance().transactionSuccessfull();
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }
    }

    /**
     * Each listed status maps to an icon code; any status not listed keeps the empty string.
     */
    public static String getStatusIcon(Document.DocumentStatusEnum status) {
        String icon = "";
        switch (status) {
            case DRAFT:
                icon = "{fa-file-o 14dp}";
                break;
            case SAVED:
                icon = "{fa-floppy-o 14dp}";
                break;
            case UPLOADING:
                icon = "{fa-paper-plane 14dp}";
                break;
            case SYNCED:
                icon = "{fa-check-circle 14dp}";
                break;
            case DOWNLOADED:
                icon = "{fa-cloud 14dp}";
                break;
            case BROADCAST:
                icon = "{fa-download 14dp}";
                break;
            case MIGRATED:
                icon = "{fa-question-circle 14dp}";
                break;
        }
        return icon;
    }

    /**
     * The map is keyed by enum ordinal and rebuilt on every call. DRAFT and any status not put in
     * the map fall back to status_draft through the SparseIntArray default.
     */
    public static int getStatusIconColor(Context context, Document.DocumentStatusEnum status) {
        SparseIntArray colorsMap = new SparseIntArray(6);

        colorsMap.put(Document.DocumentStatusEnum.SAVED.ordinal(), R.color.status_completed);
        colorsMap.put(Document.DocumentStatusEnum.UPLOADING.ordinal(), R.color.status_outbox);
        colorsMap.put(Document.DocumentStatusEnum.SYNCED.ordinal(), R.color.status_uploaded);
        colorsMap.put(Document.DocumentStatusEnum.DOWNLOADED.ordinal(), R.color.status_downloaded);
        colorsMap.put(Document.DocumentStatusEnum.BROADCAST.ordinal(), R.color.status_reference);
        colorsMap.put(Document.DocumentStatusEnum.MIGRATED.ordinal(), R.color.status_tocheck);

        int color = ContextCompat.getColor(context, colorsMap.get(status.ordinal(), R.color.status_draft));

        return color;
    }

    /**
     * Unlike the Document overload, this returns null instead of transparent when no colour is
     * found, and never looks at workflow states.
     */
    public static Integer getDocumentStatusColor(DAASubmission submission) {
        // Retrieve the documentStatusColor
        Integer documentStatusColor = null;

        Structure structure = StructureDAO.getInstance().findByIdAndVersion(submission.getStructureId(), submission.getStructureVersion());
        if (structure != null) {
            Long functionalStatusId = structure.getFunctionalStatus();

            if (functionalStatusId != null && functionalStatusId > 0L) {
                // Fields are fetched by structure id only, without the version, and the one whose
                // id equals the functional status id is kept; if several match, the last one wins.
                List<StructureField> fieldsList = StructureFieldDAO.getInstance().findByStructureId(submission.getStructureId());

                StructureField functionalStatusField = null;
                if (fieldsList != null) {
                    for (StructureField structureField: fieldsList) {
                        if (structureField.getId().equals(functionalStatusId)) {
                            functionalStatusField = structureField;
                        }
                    }
                }

                DAAItems items = submission.getItems();

                if (functionalStatusField != null && items != null && items.getMap() != null) {
                    Object statusListAsObject = items.getMap().get(functionalStatusField.getName());
                    List<Double> statusList = null;
                    Long mStatusId = null;

                    // The status is read as a list of numbers under the field's name, and its
                    // first element is the list item id: [17.0] selects item 17. A missing,
                    // non-list or empty entry leaves mStatusId null.
                    if ((statusListAsObject instanceof List) && !((statusList = (List<Double>) statusListAsObject).isEmpty())) {
                        mStatusId = statusList.get(0).longValue();
                    }

                    try {
                        ListItem documentStatus = ListItemDAO.getInstance().findByPrimaryKey(mStatusId);

                        if (documentStatus != null) {
                            String color = documentStatus.getColor();

                            if (!TextUtils.isEmpty(color)) {
                                documentStatusColor = Color.parseColor(color);
                            }
                        }

                    } catch (IllegalArgumentException nfe) {
                        // Catches the IllegalArgumentException that Color.parseColor throws for an
                        // unparseable colour string.
                        Timber.i(nfe, "NumberFormatException while computing document color");
                    }
                }
            }
        }
        return documentStatusColor;
    }
}
