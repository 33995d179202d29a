/*
 * Shows and edits, as a scrollable grid, the detail documents linked to one master document
 * through a structure relation. onCreate reads the master document id, the relation id, an
 * optional list item and an optional auto-fill value from the intent. It then calls populateGrid,
 * which picks the field set, builds the header row, creates the adapter and starts LoadGridTask;
 * that task fills the adapter in the background and attaches it to the list view when done. When
 * the structure has a main list field, rows are grouped under the list-item hierarchy, and each
 * leaf item without a document gets a new prefilled one. Leaving by back, or passing
 * validateAndSave, runs SaveGridTask, which deletes untouched rows, stamps the rest as draft or
 * saved and finishes with a result.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.data.model.TitleLine;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UTCDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import timber.log.Timber;

public class GridDetailsListActivity extends BaseActivity implements ActivityResultHandler {

    private static final String TAG = GridDetailsListActivity.class.getSimpleName();

    /**
     * Intent extra naming a list item; when present, only that item's branch of the list hierarchy
     * is loaded instead of the branches found on the stored documents.
     */
    public static final String LIST_ITEM_ID = "list_item_id";
    public static final String RELATION_ID = "relation_id";
    /**
     * Intent extra whose text is written into the auto-fill field of each new prefilled row and is
     * also used to filter which loaded rows are shown.
     */
    public static final String AUTOFILL_VALUE = "auto_fill_value";
    /**
     * Request code whose RESULT_OK reply makes onActivityResult save the grid as validated; other
     * codes go to the pending requester.
     */
    public static final int GRID_DETAILS_RESULT_CODE = 3000;
    /**
     * Intent extra; when true, leaf list items that have no stored document get no new empty row.
     */
    public static final String DISPLAY_SELECTED_ITEM_ONLY = "display_selected_item_only";
    public static final String MASTER_STRUCTURE_ID = "master_structure_id";

    private long relationId;
    private StructureRelation relation;
    private ListView listView = null;
    /**
     * -1 means no list item was passed, so LoadGridTask builds the hierarchy from the list values
     * stored on the documents.
     */
    private long listItemId = -1;
    /**
     * Master document id, read from the "doc_id" extra; -1 when the extra is absent.
     */
    private Long docId;
    private long structureId;
    /**
     * -1 means auto-fill is off; onCreate sets it only when a non-empty auto-fill value arrives.
     */
    private long autoFillFieldId = -1;
    private String autoFillValue = "";
    @NonNull
    List<Document> documents = new ArrayList<>();
    /**
     * Id of the structure's main list field, or null when it has none; a non-null value hides the
     * add button.
     */
    private Long mainListItemId;
    private GridDocumentAdapter adapter;
    private boolean displaySelectedItemOnly = false;
    /**
     * Field view that started an activity through requestActivityResult; it receives the next
     * result that doesn't carry the grid's own request code, and is then cleared.
     */
    private ActivityResultRequester pendingRequester;
    /**
     * First visible row and its top in pixels, saved before starting another activity and restored
     * after its result arrives.
     */
    private int scrollPosition;
    private int scrollOffset;
    /**
     * Fields of the chosen structure version minus label, logo and separator types; read by
     * LoadGridTask and handed to the adapter.
     */
    private List<StructureField> structureFields;
    /**
     * Bound to the validate button in onCreate.
     */
    private final View.OnClickListener validateClickListener = this::validateAndSave;

    /**
     * Fields that failed the last validateAndSave run; rebuilt on each call and handed to the
     * adapter.
     */
    private HashSet<StructureField> invalidFields;

    /**
     * Marks a document saved or draft, flags it local, stamps the current UTC time and writes it;
     * a linked task that still exists is moved to "in_progress". The activity argument isn't read.
     */
    static void updateDocumentStatus(GridDetailsListActivity activity, Document document, boolean markSaved) {
        document.setStatus(markSaved ? Document.DocumentStatusEnum.SAVED
                : Document.DocumentStatusEnum.DRAFT);
        document.setLocal(true);
        document.setUpdatedAt(new UTCDate(System.currentTimeMillis()));
        DocumentDAO.getInstance().update(document);

        if(document.isRelatedToTask()) {
            Task taskFound = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
            if(taskFound != null) {
                taskFound.setStatus("in_progress");
                TaskDAO.getInstance().update(taskFound);
            }
        }
    }

    /**
     * Splits the adapter rows into kept and empty documents, replaces documents with the kept
     * ones, then deletes the empty documents and their relation rows inside one transaction. With
     * no empty rows, both deletes get an empty id list.
     */
    private void deleteEmptyDocuments() {
        List<Document> stillNotEmptyKept = new ArrayList<>(adapter.getCount());
        List<Long> empties = new ArrayList<>(adapter.getCount());
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            Document currDocument = adapter.getItem(pos);
            if (currDocument != null) {
                // Only rows whose exact class is Document are checked, so title rows and any other
                // subclass are neither kept nor deleted.
                if (currDocument.getClass() == Document.class)
                    if (isEmpty(currDocument.getId())) {
                        empties.add(currDocument.getId());
                    } else stillNotEmptyKept.add(currDocument);
            }
        }
        // documents now holds only the non-empty rows, which is the set SaveGridTask stamps right
        // after this call.
        documents.clear();
        documents.addAll(stillNotEmptyKept);
            PictbaseDB.getInstance().beginTransaction();
            try {
                    // Here, we delete documents that might have been previously stored in our
                    // database but are now empty.
                    DocumentRelationDAO.getInstance().deleteByDocIds("detail_document_id", empties, relationId);
                    DocumentDAO.getInstance().deleteByIds(empties);
                PictbaseDB.getInstance().transactionSuccessfull();
            } finally {
                PictbaseDB.getInstance().endTransaction();
            }

    }

    /**
     * Background save, run on back press with (false, false) and after a successful validation
     * with (true, true); its dialog can't be cancelled, and it stays until the activity finishes.
     * The location listener argument isn't kept.
     */
    private class SaveGridTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private final boolean resultOk;
        private final boolean markSaved;

        SaveGridTask(boolean resultOk, boolean markSaved, DocumentLocationListener locationListener) {
            this.resultOk = resultOk;
            this.markSaved = markSaved;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Deleting empty rows and stamping the others run between one beginTransaction and
            // endTransaction; transactionSuccessfull is reached only when neither step throws.
            PictbaseDB.getInstance().beginTransaction();
            try {
                // The adapter is null when onCreate failed before populateGrid built it; then only
                // the entries already in documents are stamped.
                if (adapter != null)
                    deleteEmptyDocuments();
                for (Document documentWrapper : documents) {
                    updateDocumentStatus(GridDetailsListActivity.this, documentWrapper, markSaved);
                }
                PictbaseDB.getInstance().transactionSuccessfull();
            } finally {
                PictbaseDB.getInstance().endTransaction();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // The result tells the caller whether the grid was validated (RESULT_OK) or left by
            // back (RESULT_CANCELED).
            setResult(resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(GridDetailsListActivity.this);
            progressDialog.setMessage(GridDetailsListActivity.this.getResources().getString(
                    R.string.delete_empty_grid_documents));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds the header row and the adapter, then starts the background load. Headers use the
     * structure version of the first linked detail document, or the structure's latest version
     * when no detail document exists yet.
     */
    private void populateGrid() {

        // Relation rows whose detail document can't be found are skipped, so documentsDetails may
        // be shorter than documentRelations.
        List<DocumentRelation> documentRelations = DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(docId, relationId);

        List<Document> documentsDetails = new ArrayList<>(documentRelations.size());

        for (DocumentRelation dr : documentRelations) {
            Long documentId = dr.getDetailDocumentId();
            Document detailDocument = DocumentDAO.getInstance().findByPrimaryKey(documentId);
            if (detailDocument != null) documentsDetails.add(detailDocument);
        }

        int currentVersion;
        if (!documentsDetails.isEmpty())
            currentVersion = documentsDetails.get(0).getStructureVersion();
         else currentVersion = StructureDAO.getInstance().getMaxVersion(structureId);

        List<StructureField> savedFields = StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structureId, currentVersion);
        structureFields = new ArrayList<>();
        for (StructureField curr : savedFields) {
            if (!curr.isLabelType() && !curr.isLogoType() && !curr.isSeparatorType()) structureFields.add(curr);
        }

        LinearLayout documentLinearLayoutWrapper = findViewById(R.id.grid_document_list_header);
        // Emptied first so that a repeated call doesn't stack a second header row.
        documentLinearLayoutWrapper.removeAllViews();

        final LinearLayout layoutHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.grid_document_list_item, null);

        AbstractModel firstListStructureField = GridModeHelper.getMainListItem(structureFields);
        if(firstListStructureField != null)
        mainListItemId = firstListStructureField.getId();

        // With add/remove buttons on, 1-pixel-tall copies of the duplicate button (only when a
        // main list field exists) and of the delete button take the same column space as the
        // buttons in each row.
        if (Settings.getInstance().areGridModeAddRemoveButtonsEnabled()) {
            //Need this separator to match the other lines in the view
             View v ;
            if(mainListItemId != null) {
                                v = getLayoutInflater().inflate(R.layout.duplicate_button_layout, layoutHeader, false);
                                v.getLayoutParams().height = 1;
                                v.setVisibility(View.VISIBLE);
                                layoutHeader.addView(v);
                                v = getLayoutInflater().inflate(R.layout.horizontal_delimiter, layoutHeader, false);
                                v.setVisibility(View.VISIBLE);
                                layoutHeader.addView(v);
            }
             v = getLayoutInflater().inflate(R.layout.delete_button_layout, layoutHeader, false);
                v.getLayoutParams().height = 1;
                v.setVisibility(View.VISIBLE);
                layoutHeader.addView(v);
        }

        for (StructureField field : structureFields) {
            // Only fields active by default get a header column; the wrapper for the main list
            // field is created with the main flag set.
            if (!field.isActiveByDefault()) continue;
            StructureFieldWrapper wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(this, field, layoutHeader, true,
                    field.getId().equals(mainListItemId), null ,null);
            if (wrapper != null) {
                LayoutInflater inflater = getLayoutInflater();
                View horizontalLine = inflater.inflate(R.layout.horizontal_delimiter, layoutHeader, false);
                View currHeaderView =  wrapper.getHeaderView(layoutHeader);
                ElvotiaLogger.log(Level.INFO,"header null ? " + ((currHeaderView == null) ? "null" : "not null"));
                layoutHeader.addView(currHeaderView);
                layoutHeader.addView(horizontalLine);
            }
        }

        documentLinearLayoutWrapper.addView(layoutHeader);

        adapter = new GridDocumentAdapter(this, structureFields, relationId);

        // relation.getId() equals relationId here, because onCreate looked relation up by that id.
        new LoadGridTask(docId, relation.getId(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Depth-first search by equals through listItems and every nested child list; a null list
     * gives false, and the search stops at the first match.
     */
    private boolean containsItem(List<ListItem> listItems, ListItem listItem) {
        boolean found = false;
        if (listItems != null) {
            for (ListItem item : listItems) {
                if (listItem.equals(item)) {
                    found = true;
                    break;
                } else if (item.getListItems() != null) {
                    found = containsItem(item.getListItems(), listItem);
                    if (found) {
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Loads the master's detail documents in the background and fills the adapter, grouped under
     * the list hierarchy when a main list field exists, otherwise as a flat list. The dialog
     * blocks input until onPostExecute attaches the adapter.
     */
    private class LoadGridTask extends AsyncTask<Void, Void, Void> {

        private final long masterDocId;
        private final long relationId;
        private ProgressDialog progressDialog;

        LoadGridTask(long masterDocId, long relationId, DocumentLocationListener locationListener) {
            this.masterDocId = masterDocId;
            this.relationId = relationId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Shadows the activity's documents field, so rows loaded here go only into the
            // adapter.
            List<Document> documents = DocumentDAO.getInstance().findDetailsRelationId(masterDocId, this.relationId);
            StructureField firstListStructureField = GridModeHelper.getMainListItem(structureFields);
            if (firstListStructureField != null) {
                mainListItemId = firstListStructureField.getId();
                adapter.setFirstListStructureFieldId(firstListStructureField.getId());

                ListItem listItem;
                List<ListItem> parents = new ArrayList<>();
                ArrayList<ListItem> listItemNoDuplicate = new ArrayList<>();

                try {
                    // Branch for a list item passed in the intent: a leaf is shown with its
                    // parent's whole subtree, an inner item with its own subtree.
                    if (listItemId != -1) {
                        listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                        if (listItem != null) {

                            List<ListItem> listItemNext = ListItemDAO.getInstance().loadListRecursive(listItemId);
                            // No descendants means listItem is a leaf, so its parent becomes the
                            // subtree that gets shown.
                            if (listItemNext == null || listItemNext.isEmpty()) {
                                ListItem parentItem = ListItemDAO.getInstance().findByPrimaryKey(listItem.getParentId());
                                if (parentItem != null &&
                                        !containsItem(listItemNoDuplicate, listItem)) {
                                    parentItem.setListItems(ListItemDAO.getInstance().loadListRecursive(listItem.getParentId()));
                                    listItemNoDuplicate.add(parentItem);
                                    // Walk up the hierarchy, chaining each ancestor to its child
                                    ListItem parent = parentItem;
                                    // Each step sets the current node as the only child of its
                                    // parent and moves up; climbing stops at the ancestor whose
                                    // own parent is missing or has no parent, so the top-level
                                    // item is never added. Example: leaf A under P under G under
                                    // top item T, where P gets A's siblings, G gets [P], and T has
                                    // no parent, so G goes into parents.
                                    while (parent.getParentId() != null) {
                                        listItem = ListItemDAO.getInstance().findByPrimaryKey(parent.getParentId());
                                        if (listItem != null && listItem.getParentId() != null) {
                                            listItem.setListItems(Collections.singletonList(parent));
                                            parent = listItem;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (parent != null) {
                                        parents.add(parent);
                                    }
                                }
                            } else {
                                if (!containsItem(listItemNoDuplicate, listItem)) {
                                    listItem.setListItems(listItemNext);
                                    listItemNoDuplicate.add(listItem);
                                    ListItem parent = listItem;
                                    while (parent.getParentId() != null) {
                                        listItem = ListItemDAO.getInstance().findByPrimaryKey(parent.getParentId());
                                        if (listItem != null && listItem.getParentId() != null) {
                                            listItem.setListItems(Collections.singletonList(parent));
                                            parent = listItem;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (parent != null) {
                                        parents.add(parent);
                                    }
                                }
                            }
                        }
                    } else {
                        // Branch with no list item: the hierarchy is built from the list value
                        // stored on each detail document.
                        for (Document document : documents) {
                            Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),
                                    firstListStructureField.getId());
                            // A document with no line or an empty list value is reported and
                            // skipped.
                            if (line == null || TextUtils.isEmpty(line.getValue())) {
                                Crashlytics.logException(new Exception("Invalid listItem found. DocumentId=" +
                                        document.getId() + ", listFieldId=" + firstListStructureField.getId()));
                                continue;
                            }
                            // The stored value is a list item id as text; a non-numeric value
                            // throws, and the catch below ends the whole hierarchy build, keeping
                            // what was collected so far.
                            Long listItemId = Long.valueOf(line.getValue());
                            listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                            // An item already inside a collected subtree, found by equals, is
                            // skipped, so documents on sibling items under one parent add that
                            // parent only once.
                            if (listItem != null &&
                                    !containsItem(listItemNoDuplicate, listItem)) {
                                ListItem parentItem = ListItemDAO.getInstance().findByPrimaryKey(listItem.getParentId());
                                if (parentItem != null) {
                                    parentItem.setListItems(ListItemDAO.getInstance().loadListRecursive(listItem.getParentId()));
                                    listItemNoDuplicate.add(parentItem);
                                    ListItem parent = parentItem;
                                    while (parent.getParentId() != null) {
                                        listItem = ListItemDAO.getInstance().findByPrimaryKey(parent.getParentId());
                                        if (listItem != null && listItem.getParentId() != null) {
                                            listItem.setListItems(Collections.singletonList(parent));
                                            parent = listItem;
                                        } else {
                                            break;
                                        }
                                    }
                                    if (parent != null) {
                                        parents.add(parent);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                // Groups documents by the text of their main list value, the same key that
                // addListItemsToAdapter builds with item.getId().toString().
                Map<String, List<Document>> docsByListItemValue = new HashMap<>();
                // With auto-fill active, only documents whose auto-fill line equals autoFillValue
                // enter the map; the others never reach the adapter.
                boolean autoFillEnabled = autoFillFieldId != -1 && !TextUtils.isEmpty(autoFillValue);
                Line autoFillLine;
                boolean addItem;
                for (Document document : documents) {
                    Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),
                            firstListStructureField.getId());
                    // A document with no list value can't be placed under any item and is left out
                    // of the grid.
                    if (line == null || TextUtils.isEmpty(line.getValue())) continue;
                    addItem = true;
                    if (autoFillEnabled) {
                        autoFillLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), autoFillFieldId);
                        addItem = autoFillLine != null && autoFillValue.equals(autoFillLine.getValue());
                    }
                    if (addItem) {
                        List<Document> docsAtListItem = docsByListItemValue.get(line.getValue());
                        if (docsAtListItem == null) {
                            docsAtListItem = new ArrayList<>();
                            docsByListItemValue.put(line.getValue(), docsAtListItem);
                        }
                        docsAtListItem.add(document);
                    }
                }
                addListItemsToAdapter(firstListStructureField, parents, docsByListItemValue, true);
            } else {
                // Without a main list field the grid is a flat list of the loaded documents.
                if (documents.isEmpty()) {
                    // Create a first empty one if no document already exists.
                    addDocumentToAdapter(null, null, -1);
                } else for (Document document : documents) adapter.add(document);
            }
            return null;
        }

        /**
         * Walks the hierarchy in order. An item with children adds no title when it is a root
         * (rootId null or equal to its own id); any other such item adds a TitleLine, marked
         * master only at the first titled level, then its children with isMasterItem false. A leaf
         * adds its grouped documents, or a new row prefilled with the item unless
         * displaySelectedItemOnly. Example: P (rootId not its id) with leaves A (document d1) and
         * B (none) gives title P, d1, then a new row set to B.
         */
        private void addListItemsToAdapter(StructureField listStructureField, Collection<ListItem> listItems,
                                           Map<String, List<Document>> docsByListItemValue,
                                           boolean isMasterItem) {
            if (listItems == null) return;
            for (ListItem item : listItems) {
                if (item.getListItems() != null && !item.getListItems().isEmpty()) {
                    boolean isNewRoot = item.getRootId() == null || item.getRootId().equals(item.getId());
                    if (isNewRoot) {
                        addListItemsToAdapter(listStructureField, item.getListItems(), docsByListItemValue, isMasterItem);
                    } else {
                        adapter.add(new TitleLine(item.getCaption(), isMasterItem));
                        addListItemsToAdapter(listStructureField, item.getListItems(), docsByListItemValue, false);
                    }
                    continue;
                }
                List<Document> docs = docsByListItemValue.get(item.getId().toString());
                if (docs != null) adapter.addAll(docs);
                else {
                    if (!displaySelectedItemOnly)
                        addDocumentToAdapter(listStructureField.getId(), item, -1);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(GridDetailsListActivity.this);
            progressDialog.setMessage(GridDetailsListActivity.this.getResources().getString(
                    R.string.create_grid_documents));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // The adapter is attached only here, after the background fill has finished.
            listView.setAdapter(adapter);
            Log.d(TAG, "Elements in adapter = " + adapter.getCount());

            // When location tagging is enabled, the last known location is requested once the rows
            // exist.
            if (Settings.getInstance().localizeSubmission())
                onLastLocation(new DocumentLocationListener(GridDetailsListActivity.this));
        }
    }

    /**
     * Back doesn't close directly: empty rows are deleted, the rest are marked draft, and
     * SaveGridTask finishes with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        new SaveGridTask(false, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_documents_list);

        Toolbar topToolbar = findViewById(R.id.toolbar2);

        if (topToolbar != null) {
            setSupportActionBar(topToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new AddDocumentClickListener(this));

        FloatingActionButton fabValidate = findViewById(R.id.fab2);
        fabValidate.setOnClickListener(validateClickListener);

        documents = new ArrayList<Document>();
        listView = (ListView) findViewById(R.id.grid_list);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.grid_document_list_divider)));
        listView.setDividerHeight((int) getResources().getDimension(R.dimen.grid_document_list_divider));

        // Any failure while reading extras, loading the relation or building the grid is only
        // logged; the screen stays open with whatever was set up.
        try {
            displaySelectedItemOnly = getIntent().getBooleanExtra(DISPLAY_SELECTED_ITEM_ONLY, false);
            listItemId = getIntent().getLongExtra(LIST_ITEM_ID, -1);
            docId = getIntent().getLongExtra("doc_id", -1);
            relationId = getIntent().getLongExtra(RELATION_ID, -1);


            relation = StructureRelationDAO.getInstance().findByPrimaryKey(relationId);
            structureId = relation.getDetailStructureId();

            autoFillValue = getIntent().getStringExtra(AUTOFILL_VALUE);
            if (!TextUtils.isEmpty(autoFillValue)) {
                // The auto-fill field is looked up only when a value was passed; otherwise
                // autoFillFieldId stays -1 and auto-fill stays off.
                autoFillFieldId = GridModeHelper.getAutoFillTextView(structureId, -1).getId();
            }
            populateGrid();
            // With a main list field, rows come from list items, so the add button is hidden.
            fab.setVisibility(mainListItemId!= null ? View.GONE : View.VISIBLE);
            setTitle(StructureDAO.getInstance().findByPrimaryKey(structureId).getName());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * A document counts as empty when the adapter reports none of its lines as modified; a
     * document with no lines is empty. Needs the adapter to be built.
     */
    public boolean isEmpty(Long documentId) {
        List<Line> lines = LineDAO.getInstance().findByDocumentId(documentId);
        boolean empty = true;
        for (Line line : lines) {
            empty = !adapter.isModifiedField(line);
            if (!empty)
                break;
        }
        return empty;
    }

    @Override
    protected void onDestroy() {
        // Deletes untouched rows on destroy only when documents holds exactly as many entries as
        // the adapter has rows; loaded documents and title rows enter the adapter without entering
        // documents.
        if (adapter != null)
            if (documents.size() == adapter.getCount()) {
                deleteEmptyDocuments();
            }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GRID_DETAILS_RESULT_CODE) {
            // Any result code other than RESULT_OK for the grid's own request is ignored.
            if (resultCode == RESULT_OK) {
                new SaveGridTask(true, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (pendingRequester != null) {
            pendingRequester.processActivityResult(requestCode, resultCode, data);
            pendingRequester = null;
            listView.setSelectionFromTop(scrollPosition, scrollOffset);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The new-item action appends a blank row with no list value.
        if (item.getItemId() == R.id.btn_new_item) {
            addDocumentToAdapter(null, null, -1);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public Context getContext() {
        return GridDetailsListActivity.this;
    }

    @Override
    public void requestActivityResult(ActivityResultRequester requester, int requestCode, Intent intent) {
        pendingRequester = requester;
        scrollPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        scrollOffset = (v == null) ? 0 : v.getTop();
        startActivityForResult(intent, requestCode);
    }

    /**
     * Creates a detail document at the detail structure's latest version and links it to the
     * master under this relation. It puts the document in the adapter (appended when position is
     * -1, else inserted) and in documents. With fieldId set, the line for that field takes item's
     * id and caption, and with auto-fill on, the auto-fill line takes autoFillValue. Any exception
     * is logged and swallowed, and the steps already done stay in place.
     */
    public void addDocumentToAdapter(Long fieldId, ListItem item, int position) {
        try {
            int version = StructureDAO.getInstance().getMaxVersion(relation.getDetailStructureId());
            Document document = DocumentDAO.getInstance().createDocument(relation.getDetailStructureId(), version);

            DocumentRelation documentRelation = new DocumentRelation(docId, document.getId(), relation.getId());
            DocumentRelationDAO.getInstance().create(documentRelation);

            if (position == -1) {
                adapter.add(document);
            } else {
                adapter.insert(document, position);
            }

            documents.add(document);
            if (fieldId != null) {
                // The line is looked up, not created, so createDocument must already have made one
                // line per field; a null line throws into the catch below.
                Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), fieldId);
                line.setValue(item.getId().toString());
                line.setLabel(item.getCaption());
                LineDAO.getInstance().update(line);

                if (autoFillFieldId != -1) {
                    Line autoFillLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), autoFillFieldId);
                    autoFillLine.setValue(autoFillValue);
                    autoFillLine.setLabel(autoFillValue);
                    LineDAO.getInstance().update(autoFillLine);
                }
            }
            adapter.clearWrapper();
        } catch (Exception ex) {
            Log.d(TAG, "Exception occurred " + ex.toString());
        }
    }

    public long getAutoFillFieldId() {
        return autoFillFieldId;
    }

    public String getAutoFillFieldValue() {
        return autoFillValue;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Checks every line of every row that has a wrapper, collects the failing fields and saves
     * only if all lines pass. A line passes when its wrapper's own view check passes and, for a
     * required field, its value isn't empty; a line with no matching wrapper passes.
     */
    public void validateAndSave(View view) {
        invalidFields = new HashSet<>();
        boolean valid = true;
        for (int i = 0; i < adapter.getCount(); i++) {
            GridDocumentAdapter.DocumentWrapper documentWrapper = adapter.getWrapper(i);
            if(documentWrapper != null) {
                Document currentDocument = adapter.getItem(i);
                List<Line> existingLines = LineDAO.getInstance().findByDocumentId(currentDocument.getId());

                for (Line l : existingLines) {
                    StructureField correspondingField = StructureFieldDAO.getInstance().findByPrimaryKey(l.getStructureFieldId());
                    boolean requiredForSubmit = documentWrapper.isRequiredForSubmit(l.getId());
                    boolean currResult = true;
                    StructureFieldWrapper wrapper = documentWrapper.getStructureFieldWrapperByFieldName(correspondingField.getName());
                    if (wrapper != null) {
                        wrapper.setRequiredForSubmit(requiredForSubmit);
                        wrapper.setStructureField(correspondingField);
                        currResult = wrapper.markValidateFieldView();
                        if (currResult && wrapper.isRequired()) {
                            // The whole expression reduces to the line value being non-empty.
                            currResult = ((wrapper.isRequired() && !TextUtils.isEmpty(l.getValue()) || !TextUtils.isEmpty(l.getValue())));
                        }
                    }

                    if(!currResult) {
                        invalidFields.add(correspondingField);
                    }
                    valid &= currResult;
                }
                // The adapter gets the failing fields collected so far after each row, then
                // redraws.
                adapter.setValidateFields(invalidFields);
                adapter.notifyDataSetChanged();
            }
        }
        if(valid) new SaveGridTask(true, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            // One failing field gets the single-field message; several get their labels joined.
            // Example: "Qty" and "Date" build "Qty, Date, ", and cutting the last two characters
            // leaves "Qty, Date". The order of labels follows HashSet iteration, so it isn't
            // fixed.
            String errorDisplayed = null;
            if(invalidFields.size() == 1) {
                errorDisplayed = String.format(getString(R.string.validation_obligatory_error_msg), invalidFields.iterator().next().getDisplayLabel());
            } else {
                StringBuilder sb = new StringBuilder();
                for (StructureField invalidField : invalidFields) {
                    sb.append(invalidField.getDisplayLabel()).append(", ");
                }
                errorDisplayed = String.format(getString(R.string.several_validations_obligatory_error_msg), sb.substring(0, sb.length() - 2));
            }
                alert(errorDisplayed);
        }
    }
}
