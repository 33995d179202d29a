/*
 * Shows and edits the links from one master document to its detail documents for a single
 * structure field, in one of two modes: a countable list where each linked document carries a
 * quantity, or a plain horizontal list of linked documents. The private constructor, reached
 * through createStructureFieldWrapper, loads the field's structure relations, their detail
 * structures and the existing document relations from the DAOs. It then posts setupViews to the UI
 * thread, which wires the buttons and installs the adapter for the mode. In countable mode, links
 * are added from search or selection results, camera scans and the external reader callback, all
 * through addDocumentRelation, and removed by swipe or popup menu. The listener callbacks keep the
 * countable adapter, the documentRelations map and the database in step, and each change ends with
 * the value-changed notifications.
 */
package com.elvotia.core.edition.fields.complex.relation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.PermissionDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldRelationsDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.Permission;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureFieldRelations;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.SubmissionSelectionActivity;
import com.elvotia.core.edition.document.DocumentActivity;
import com.elvotia.core.edition.document.DocumentHelper;
import com.elvotia.core.edition.document.DocumentRelationAdapter;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.complex.ZxingIntegrator;
import com.elvotia.core.edition.fields.complex.relation.countable.DocumentRelationCountableAdapter;
import com.elvotia.core.edition.fields.complex.relation.countable.RelationCountableSearchActivity;
import com.elvotia.core.edition.fields.complex.relation.gridview.GridModeHelper;
import com.elvotia.core.edition.fields.complex.relation.positioningsupport.PositioningSupportActivity;
import com.elvotia.core.edition.structure.SelectStructureActivity;
import com.elvotia.core.edition.structure.SelectSubStructureActivity;
import com.elvotia.core.submissions.DCRepresentation;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;

import de.mateware.snacky.Snacky;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Also acts as the external reader listener of the hosting DocumentActivity while its switch is
 * on, so in countable mode the context is cast to DocumentActivity.
 */
public class RelationshipFieldView extends StructureFieldWrapper implements ActivityResultRequester, DocumentActivity.ExternalReaderListener {

    /**
     * Master document whose relations are shown; it stays null when the constructor gets no
     * document, and then isEmpty reports true and refreshList does nothing.
     */
    private Document masterDocument;
    /**
     * Maps each loaded detail document to its relation row; SimpleArrayMap looks keys up through
     * hashCode and equals, so the listener callbacks find entries only for Document objects that
     * compare equal to the stored keys.
     */
    private final SimpleArrayMap<Document, DocumentRelation> documentRelations = new SimpleArrayMap<>();
    /**
     * Structure relations of this field in DAO order; the first one supplies the countable, edit,
     * multi, select, create, gridview and support-pos flags for the whole field.
     */
    private final List<StructureRelation> structureRelations = new ArrayList<>();
    /**
     * Detail structure of each relation, at the same index as structureRelations; setupViews skips
     * null entries.
     */
    private List<Structure> structures = new ArrayList<>();
    /**
     * Read-only flag per detail structure id, filled in setupViews and read by
     * openRelatedDocument.
     */
    private HashMap<Long, Boolean> readOnlyByStructure = new HashMap<>();
    /**
     * Copied from the first structure relation: more than one detail document may be linked.
     */
    private boolean multiple;
    /**
     * Copied from the first structure relation: selects the countable layout, adapter and vertical
     * list.
     */
    private boolean countable;
    /**
     * Copied from the first structure relation's edit flag and passed as IS_EDIT when a related
     * document is opened.
     */
    private boolean relationEditable;

    private RecyclerView recyclerView;
    private Button selectButton;
    private RelativeLayout externalReaderLayout;
    private Button searchButton;
    private Button scanButton;
    private Button gridButton;
    private Switch externalReaderSwitch;

    private DocumentRelationCountableAdapter countableAdapter;
    private DocumentRelationAdapter relationAdapter;

    /**
     * Ids of the detail structures, parallel to structures; sent to the countable search activity
     * and reloaded by searchScannedDocument to filter scans.
     */
    private long[] structureIds;

    // =====================================================================================
    // CREATION AND INITIALISATION
    // =====================================================================================

    public RelationshipFieldView() {
    }

    /**
     * Without a document only the base class is set up: no relations are loaded and setupViews is
     * never posted.
     */
    private RelationshipFieldView(Context context, StructureField structureField, ViewGroup container, boolean fieldReadOnly, Document document) {
        super(context, structureField, container, fieldReadOnly);

        if(document == null){
            return;
        }

        masterDocument = document;

        // One row per relation attached to this structure field.
        List<StructureFieldRelations> sfrList = StructureFieldRelationsDAO.getInstance().findAllByField("structure_field_id", structureField.getId().toString(), null);
        // One slot per field-relation row; the second loop fills it with detail structure ids in
        // the same order.
        structureIds = new long[sfrList.size()];
        for (StructureFieldRelations sfr : sfrList) {
            StructureRelation structureRelation = StructureRelationDAO.getInstance().findByPrimaryKey(sfr.getRelationId());
            structureRelations.add(structureRelation);
            // Each pass reads index 0, so after the loop the three flags reflect the first
            // relation whatever the list length; an empty list leaves them false.
            countable = structureRelations.get(0).isCountable();
            relationEditable = structureRelations.get(0).isEdit();
            multiple = structureRelations.get(0).isMulti();
        }

        // Second pass: for each relation, load its detail structure and every existing relation
        // from the master; relations whose detail document no longer exists are dropped from the
        // map.
        int idx = 0;
        for (StructureRelation structureRelation : structureRelations) {
            Structure structure = StructureDAO.getInstance().findStructure(structureRelation.getDetailStructureId());
            structures.add(structure);
            structureIds[idx++] = structure.getId();

            List<DocumentRelation> relations = DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(document.getId(), structureRelation.getId());
            for (DocumentRelation documentRelation : relations) {
                Document currentDoc = DocumentDAO.getInstance().findByPrimaryKey(documentRelation.getDetailDocumentId());
                if(currentDoc != null) {
                    documentRelations.put(currentDoc, documentRelation);
                }
            }
        }

        ((Activity) context).runOnUiThread(() -> setupViews(context));
    }

    /**
     * Computes per-structure read-only flags, wires the mode's buttons, then installs the adapter
     * and layout manager. Button wiring is skipped when no relation or structure was loaded, but
     * an adapter is still installed, so the recycler view always gets one.
     */
    public void setupViews(Context context) {
        if(!structureRelations.isEmpty() && !structures.isEmpty()) {

            for(Structure structure : structures) {
                if(structure != null) {

                    // A non-editable field makes every structure read-only; otherwise the write
                    // permission decides, and a structure without a permission row counts as
                    // writable.
                    if(!isEditable()) {
                        readOnlyByStructure.put(structure.getId(), true);
                    }
                    else {
                        Permission permission = PermissionDAO.getInstance().findByResourceId(structure.getId());
                        if(permission != null) {
                            readOnlyByStructure.put(structure.getId(), !permission.isWrite());
                        } else {
                            readOnlyByStructure.put(structure.getId(), false);
                        }
                    }
                }
            }
            // Countable mode: create button, optional search, camera scan and external reader.
            if (countable) {
                bindEditButton();
                final IconTextView externalReaderIcon = getView().findViewById(R.id.card_relation_countable_external_reader_icon);

                // Search is offered only when the first relation allows selection; its result
                // returns under RELATION_COUNTABLE and is handled in processActivityResult.
                if (structureRelations.get(0).isSelect()) {
                    getSearchButton().setVisibility(View.VISIBLE);
                    getSearchButton().setOnClickListener(v -> {
                        Intent intent = new Intent(this.context, RelationCountableSearchActivity.class);
                        intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENT_ID", masterDocument.getId());
                        intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURE_FIELD_ID", structureField.getId());
                        intent.putExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_STRUCTURES_ID", structureIds);
                        activityResultHandler.requestActivityResult(this, ActivityResultRequester.RELATION_COUNTABLE, intent);
                    });
                } else {
                    getSearchButton().setVisibility(View.GONE);
                }

                // When no scanner intent can be built, the user is offered a download dialog
                // instead of a scan.
                getScanButton().setOnClickListener(v -> {
                    Intent zxingIntent = ZxingIntegrator.getIntent(this.context);
                    if (zxingIntent != null) {
                        activityResultHandler.requestActivityResult(this, ZxingIntegrator.REQUEST_CODE, zxingIntent);
                    } else {
                        ZxingIntegrator.showDownloadDialog(this.context);
                    }
                });

                // Looked up once and kept for later calls.
                if (externalReaderSwitch == null) {
                    externalReaderSwitch = getView().findViewById(R.id.card_relation_countable_external_reader_switch);
                }

                // Turning the switch on focuses the reader icon and registers this view with the
                // activity; turning it off clears the registration only when this view is still
                // the one registered, so another field's registration stays.
                externalReaderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    DocumentActivity docActivity = (DocumentActivity) this.context;
                    if (isChecked) {
                        externalReaderIcon.requestFocus();
                        docActivity.setExternalReaderListener(this);
                    } else if (this.equals(docActivity.getExternalReaderListener())) {
                        docActivity.setExternalReaderListener(null);
                    }
                });
                // Losing focus on the icon ends the reader session: the listener is cleared and
                // the switch unchecked, which runs the switch listener again with isChecked false.
                externalReaderIcon.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) {
                        ((DocumentActivity) this.context).setExternalReaderListener(null);
                        externalReaderSwitch.setChecked(false);
                    }
                });

                // Both inputs start hidden; each entry of the scan properties JSON array turns one
                // on: "camera" shows the scan button and "externalReader" the reader layout. For
                // ["camera"] only the scan button appears; malformed JSON is logged and both stay
                // hidden.
                getScanButton().setVisibility(View.GONE);
                getExternalReaderLayout().setVisibility(View.GONE);
                String scanPropertiesString = structureField.getScanProperties();

                if (!TextUtils.isEmpty(scanPropertiesString)) {
                    try {
                        JSONArray scanPropertiesArray = new JSONArray(scanPropertiesString);
                        for (int idx = 0; idx < scanPropertiesArray.length(); idx++) {
                            if ("camera".equals(scanPropertiesArray.optString(idx))) {
                                getScanButton().setVisibility(View.VISIBLE);
                            }
                            if ("externalReader".equals(scanPropertiesArray.optString(idx))) {
                                getExternalReaderLayout().setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        Timber.d(e, "JSONException on relation while importing a scan property");
                    }
                }
            }
            else {
                // Plain mode: create button, optional grid and select buttons.
                bindEditButton();

                // Grid mode needs both the gridview flag and multiple links.
                if (structureRelations.get(0).isGridview() && multiple) {
                    getGridButton().setVisibility(View.VISIBLE);
                    getGridButton().setOnClickListener(this::onGridButtonClick);
                } else {
                    getGridButton().setVisibility(View.GONE);
                }

                // Select is shown when selection is allowed and either the relation is editable or
                // nothing is linked yet, so a non-editable relation can still be chosen once. Its
                // result returns under RELATION.
                if (structureRelations.get(0).isSelect() && (structureRelations.get(0).isEdit() || documentRelations.isEmpty())) {
                    getSelectButton().setVisibility(View.VISIBLE);
                    getSelectButton().setOnClickListener(v -> {
                        Intent intent = new Intent(this.context, SubmissionSelectionActivity.class);
                        intent.putExtra("is_multiple", multiple);
                        intent.putExtra("doc_id", masterDocument.getId());
                        intent.putExtra("sf_id", structureField.getId());
                        activityResultHandler.requestActivityResult(this, ActivityResultRequester.RELATION, intent);
                    });
                    getSelectButton().setOnFocusChangeListener(FocusClickListener.INSTANCE);
                } else {
                    getSelectButton().setVisibility(View.GONE);
                }
            }
        }

        // Editability and the multiple flag are copied into the adapter now; selection is turned
        // off.
        if (countable) {
            countableAdapter = new DocumentRelationCountableAdapter(this.context)
                    .setEditable(isEditable())
                    .setSelectionable(false)
                    .setMultiple(multiple)
                    .setActionListener(countableActionListener);
            getRecyclerView().setAdapter(countableAdapter);
        } else {
            relationAdapter = new DocumentRelationAdapter(this.context);
            relationAdapter.setListener(itemClickListener);
            getRecyclerView().setAdapter(relationAdapter);
        }
        // Sets the label count from the DAO before any list has been loaded.
        updateRelationCount(null);

        // Vertical list for countable rows, horizontal strip for plain relations.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, countable ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
        getRecyclerView().setLayoutManager(linearLayoutManager);
        getRecyclerView().setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public int getLayoutId(boolean isTable) {
        // Layout follows the countable flag.
        return countable? R.layout.card_relation_countable : R.layout.card_relation;
    }

    /**
     * Forcing read-only turns off adapter editing and hides the countable action row and reader
     * layout; lifting it re-enables adapter editing but does not show those layouts again.
     */
    @Override
    public void setForceReadOnly(boolean forceReadOnly) {
        if (countableAdapter != null) {
            countableAdapter.setEditable(!forceReadOnly);
        }

        if (forceReadOnly) {
            LinearLayout linearLayout = getView().findViewById(R.id.card_relation_countable_action_layout);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
            if(getExternalReaderLayout() != null) {
                getExternalReaderLayout().setVisibility(View.GONE);
            }
        }
        super.setForceReadOnly(forceReadOnly);
    }


    /**
     * A NullPointerException thrown while constructing is logged and turned into a null result, so
     * callers must handle a null wrapper.
     */
    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField,
                                                             ViewGroup container, boolean fieldReadOnly,
                                                             boolean linkFixe, Document document, Line line) {
        try {
            return new RelationshipFieldView(context, structureField, container, fieldReadOnly, document);
        } catch (NullPointerException e) {
            Timber.d(e);
        }
        return null;
    }

    /**
     * After the base class, re-applies the visibility rules: the grid button hides when disabled
     * and reappears for gridview with multiple; select follows the setupViews rule combined with
     * isEditable; create needs editability and the create flag. Null checks cover views absent
     * from the inflated layout.
     */
    @Override
    public void enableDisableView(View parentLayout, boolean enable) {
        super.enableDisableView(parentLayout, enable);

        if (getGridButton() != null) {
            if (!enable) {
                getGridButton().setVisibility(View.GONE);
            } else if (! structureRelations.isEmpty() && structureRelations.get(0).isGridview() && multiple) {
                getGridButton().setVisibility(View.VISIBLE);
            }
        }

        if (getSelectButton() != null) {
            boolean isSelect = !structureRelations.isEmpty() && structureRelations.get(0).isSelect();
            boolean isRelationEditable = isSelect && (structureRelations.get(0).isEdit() || documentRelations.isEmpty());
            getSelectButton().setVisibility(isEditable() && isRelationEditable ? View.VISIBLE : View.GONE);
        }

        Button createButton = getView().findViewById(R.id.edit);
        if(createButton != null) {
            boolean isCreate = !structureRelations.isEmpty() && structureRelations.get(0).isCreate();
            createButton.setVisibility(isEditable() && isCreate? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_string;
    }

    // =====================================================================================
    // CONTROL METHODS
    // =====================================================================================

    public void refreshList() {
        // Reloads the details of the master for this field, updates the label from that list and
        // hands it to the adapter of the current mode; the countable adapter also receives the
        // relation map. Does nothing without a master.
        if (masterDocument != null) {
            List<Document> documents = DocumentDAO.getInstance().findDetails(masterDocument.getId(), getStructureField().getId());
            updateRelationCount(documents);
            if (countable) {
                countableAdapter.setDocuments(documents, documentRelations);
            } else {
                relationAdapter.setDocuments(documents);
            }
        }
    }

    /**
     * Counts from the DAO first, then reloads the list, then fires both notifications.
     */
    public void reload(){
        updateRelationCount(null);
        refreshList();
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    /**
     * True without a master, or when the DAO counts zero details across this field's relations.
     */
    public boolean isEmpty() {
        return masterDocument == null || DocumentDAO.getInstance().countDetails(masterDocument.getId(), structureRelations) == 0;
    }

    /**
     * The value is ignored; the view only reloads from the database on the UI thread.
     */
    @Override
    public void setValue(Object value) {
        ((Activity) context).runOnUiThread(this::reload);
    }

    @Override
    public String getValue() {
        // Links live in document relation rows written through the DAO, not in a field value.
        return null;
    }

    @Override
    public void beforePersist() {
    }

    /**
     * Dispatches by request code. Countable search returns a set of ids, each added; a scan result
     * is parsed and searched; a countable selection returns one id to add; any other RELATION
     * result, including one with null data, only fires the notifications.
     */
    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        super.processActivityResult(requestCode, resultCode, data);

        if ((data != null) && (requestCode == ActivityResultRequester.RELATION_COUNTABLE)) {
             if (data.hasExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT")) {
                @SuppressWarnings("unchecked") final HashSet<Long> documentsId =
                        (HashSet<Long>) data.getSerializableExtra("KEY_RELATION_COUNTABLE_SEARCH_ACTIVITY_DOCUMENTS_ID_RESULT");

                for (long documentId : documentsId) {
                    addDocumentRelation(documentId);
                }

                // An empty result set leaves the list and notifications untouched.
                if (!documentsId.isEmpty()) {
                    refreshList();
                    notifyValueChanged();
                    notifyFieldValueChanged();
                }
            }
        } else if ((data != null) && (requestCode == ZxingIntegrator.REQUEST_CODE)) {
             // A null result means the returned intent could not be parsed; the user sees a toast
             // and the extras are logged.
             IntentResult intentResult = ZxingIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult == null) {
                Toast.makeText(context, context.getString(R.string.scan_result_parsing_error), Toast.LENGTH_LONG).show();
                Timber.w("Scan parsing error with: %s", data.getExtras().toString());
            } else {
                // false marks a camera scan, so the match is added only when the user taps the
                // snackbar action.
                searchScannedDocument(intentResult.getContents(), false);
            }
        } else if ((data != null) && (requestCode == ActivityResultRequester.RELATION) && countable) {
                // -1 is the fallback when the intent carries no doc_id extra.
                long docId = data.getLongExtra("doc_id", -1);
                if (docId != -1) {
                    addDocumentRelation(docId);
                }
        } else if (requestCode == ActivityResultRequester.RELATION) {
            notifyValueChanged();
            notifyFieldValueChanged();
        }
    }

    /** Callback from document's external reader */
    @Override
    public void onExternalReaderValue(String value) {
        // true marks the external reader, so the match is added at once.
        searchScannedDocument(value, true);
    }

    @Override
    public boolean isValid() {
        // Fails with the obligatory message when required and empty; otherwise fails when any
        // detail document is still a draft. The draft check is skipped when no structure was
        // loaded.
        boolean isValid = false;
        // obligatory
        if (isRequired() && isEmpty()) {
            setErrorMessage(R.string.validation_obligatory_error_msg);
        } else {
            boolean hasDraft = false;
            if (!structures.isEmpty()) {
                List<Document> docs = DocumentDAO.getInstance().findDetails(masterDocument.getId(), structureField.getId());
                for (Document doc : docs) {
                    // Stops at the first draft; its message names the field.
                    if (doc.getStatus().equals(Document.DocumentStatusEnum.DRAFT)) {
                        hasDraft = true;
                        setErrorMessage(R.string.validation_related_document_is_draft);
                        break;
                    }
                }
            }
            isValid = !hasDraft;
        }
        return isValid;
    }

    @Override
    public String getLabel() {
        // Mirrors getValue, which returns null.
        return this.getValue();
    }

    @Override
    public String getOldValue() {
        return null;
    }

    @Override
    protected boolean isPerformingCompletion() {
        return false;
    }

    // =====================================================================================
    // UTILITY METHODS
    // =====================================================================================

    private void setErrorMessage(int strId) {
        // Formats the string resource with the field's display label as its single argument.
        errorMessage = String.format(context.getString(strId), structureField.getDisplayLabel());
    }

    /**
     * Reloads the detail structures from structureIds, searches their submissions with the scanned
     * text and takes the first match. A match shows a success snackbar with its text and
     * thumbnail; no match shows an error snackbar.
     */
    private void searchScannedDocument(String query, boolean isExternalReader) {
        Timber.d("query = %s", query);
        List<Structure> structures = new ArrayList<>(structureIds.length);
        for (long idx : structureIds) {
            structures.add(StructureDAO.getInstance().findByPrimaryKey(idx));
        }

        List<Document> resultList = DocumentDAO.getInstance().findSubmissionByStructuresFiltered(structures, query);
        if (!resultList.isEmpty()) {
            Document docToAdd = resultList.get(0);
            Timber.d("docToAdd: %d", docToAdd.getId());

            BitmapDrawable bmpDrawable = null;
            // Thumbnail from the first representative image; createFromPath may return null, and
            // then the snackbar has no icon.
            Drawable drawable = Drawable.createFromPath(docToAdd.getRepresentativeImageFilePath(0));

            if(drawable != null){
                // Fits the longer side into 250 px, keeping the ratio with integer division.
                // 1000x500 gives 250x125; 400x800 takes the second branch and gives 125x250; a
                // square 600x600 also takes it and gives 250x250.
                int canvasWidth = 250;
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                int scaledWidth = canvasWidth;
                int scaledHeight = (bitmapHeight * scaledWidth / bitmapWidth);

                if (bitmap.getHeight() >= bitmap.getWidth()) {
                    scaledHeight = canvasWidth;
                    scaledWidth = (bitmapWidth * scaledHeight / bitmapHeight);
                }

                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                bmpDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
            }

            // Text comes from the document's representation without image, shown on up to ten
            // lines.
            Snacky.Builder builder = Snacky.builder()
                    .setActivity((Activity) context)
                    .setMaxLines(10)
                    .setText(DCRepresentation.getRepresentationWithoutImage(docToAdd, context))
                    .setIcon(bmpDrawable);

            // A camera match waits indefinitely for the add action; a reader match is added right
            // away and the snackbar only reports it.
            if (!isExternalReader) {
                builder.setActionText(R.string.add_anything)
                        .setActionTextColor(ContextCompat.getColor(context, android.R.color.white))
                        .setActionTextTypefaceStyle(Typeface.BOLD)
                        .setDuration(Snacky.LENGTH_INDEFINITE)
                        .setActionClickListener(view -> addDocumentRelation(docToAdd.getId()));
            } else {
                addDocumentRelation(docToAdd.getId());
                builder.setDuration(Snacky.LENGTH_LONG);
            }
            builder.success().show();

        } else {
            Drawable errorIcon = new IconDrawable(context, MaterialIcons.md_error_outline)
                    .sizeRes(R.dimen.icon_drawable_size)
                    .colorRes(android.R.color.white);
            Snacky.builder()
                    .setActivity((Activity) context)
                    .setDuration(Snacky.LENGTH_LONG)
                    .setText(R.string.scan_not_found)
                    .setIcon(errorIcon)
                    .error()
                    .show();
        }

    }

    /**
     * Uses the size of a non-empty list, otherwise the DAO count, or 0 without a master, so null
     * and empty lists both fall back to the database. A count of 3 gives "Label (3)", and 0 leaves
     * the bare label. When the first relation is single, create is enabled only at zero and greyed
     * otherwise.
     */
    private void updateRelationCount(List<Document> newValue) {
        long count = newValue != null && !newValue.isEmpty() ?
                newValue.size() :
                masterDocument != null ? DocumentDAO.getInstance().countDetails(masterDocument.getId(), structureRelations) : 0;

        setName(getStructureField().getLabelText() + (count > 0 ? " (" + count + ")" : ""));
        Button createButton = getView().findViewById(R.id.edit);
        if(createButton != null && ! structureRelations.isEmpty() && ! structureRelations.get(0).isMulti()) {
            createButton.setEnabled(count == 0);
            createButton.setTextColor(ContextCompat.getColor(context,
                    count == 0 ? R.color.da_primary_blue : R.color.gray));
        }
    }

    /**
     * With the create flag, a click creates or positions a detail document; without it the create
     * button is hidden.
     */
    private void bindEditButton(){
        final Button createButton = getView().findViewById(R.id.edit);
        if(structureRelations.get(0).isCreate()){
            createButton.setOnClickListener(v -> {
                // Support-pos relations hand off to PositioningSupportActivity with the master,
                // field and read-only flag instead of creating a document here.
                if(structureRelations.get(0).isSupportPos()){
                    Intent intent = new Intent(context, PositioningSupportActivity.class);
                    intent.putExtra("doc_id", masterDocument.getId());
                    intent.putExtra("sf_id", structureField.getId());
                    intent.putExtra("read_only", !isEditable());
                    activityResultHandler.requestActivityResult(this, ActivityResultRequester.RELATION,
                            intent);
                } else {
                    // For a single relation, existing relations of the first relation are deleted
                    // before creating, so at most one remains.
                    if (!multiple) {
                        List<DocumentRelation> relations = DocumentRelationDAO.getInstance()
                                .findByMasterAndStructureRelation(masterDocument.getId(), structureRelations.get(0).getId());
                        for (DocumentRelation relation : relations) {
                            DocumentRelationDAO.getInstance().delete(relation.getId());
                        }
                    }

                    // Newest version of the first relation's detail structure; only the
                    // single-relation branch uses it.
                    int version = StructureDAO.getInstance().getMaxVersion(structureRelations.get(0).getDetailStructureId());

                    // With one relation, the document and its relation row are created now and
                    // DocumentActivity opens in create mode with the new relation id. With
                    // several, SelectStructureActivity lets the user pick, started through the
                    // activity's startActivityForResult rather than activityResultHandler.
                    if(structureRelations.size() == 1) {
                        Document document = DocumentDAO.getInstance()
                                .createDocument(structureRelations.get(0).getDetailStructureId(), version);

                        DocumentRelation newRel = DocumentRelationDAO.getInstance()
                                .create(new DocumentRelation(masterDocument.getId(), document.getId(), structureRelations.get(0).getId()));

                        Intent intent = new Intent(context, DocumentActivity.class);
                        intent.putExtra("doc_id", document.getId());
                        intent.putExtra("IS_CREATE", true);
                        intent.putExtra("DOCUMENT_RELATION_ID", newRel.getId());
                        activityResultHandler.requestActivityResult(this, ActivityResultRequester.RELATION, intent);
                    } else {
                        // Ids follow list order; indexOf returns the first equal element's
                        // position.
                        String[] relationIds = new String[structureRelations.size()];
                        for (StructureRelation structureRelation : structureRelations) {
                            relationIds[structureRelations.indexOf(structureRelation)] = String.valueOf(structureRelation.getId());
                        }
                        Intent intent = new Intent(context, SelectStructureActivity.class);
                        intent.putExtra("KEY_MULTIPLE_RELATIONS_ID", relationIds);
                        intent.putExtra("doc_id", masterDocument.getId());
                        intent.putExtra("KEY_STRUCTURE_IS_TOP_LEVEL", false);
                        ((Activity) context).startActivityForResult(intent, ActivityResultRequester.RELATION);
                    }
                }
            });
        } else {
            createButton.setVisibility(View.GONE);
        }
    }

    /**
     * In single mode, adding a different document first removes the adapter's first row; re-adding
     * the same one keeps it. For each relation whose detail structure matches the document, the
     * relation row is found or created, its count incremented, then mapped and added to the
     * adapter. Scanning one document twice in multiple mode finds the row the second time and
     * increments it again. countableAdapter exists only in countable mode, and every caller is
     * reached from countable-mode wiring or branches.
     */
    private void addDocumentRelation(long documentId) {
        // Reset countable relations if singular
        if(!multiple && !documentRelations.isEmpty() && documentRelations.keyAt(0).getId() != documentId) {
            countableAdapter.removeDocument(0);
        }

        Document addedDocument = DocumentDAO.getInstance().findByPrimaryKey(documentId);

        for (StructureRelation structureRelation : structureRelations) {
            if (addedDocument.getStructureId().equals(structureRelation.getDetailStructureId())) {
                DocumentRelation docRel = DocumentRelationDAO.getInstance()
                        .findByMasterDetailAndStructureRelation(masterDocument.getId(), addedDocument.getId(), structureRelation.getId());

                if (docRel == null) {
                    docRel = DocumentRelationDAO.getInstance()
                            .create(new DocumentRelation(masterDocument.getId(), addedDocument.getId(), structureRelation.getId()));
                }

                docRel.incrementCount();
                documentRelations.put(addedDocument, docRel);
                countableAdapter.addDocument(addedDocument);
            }
        }
    }

    // =====================================================================================
    // GETTERS AND SETTERS
    // =====================================================================================

    private Button getSearchButton() {
        // Looked up once and cached; null when the inflated layout lacks the view.
        if (searchButton == null) {
            searchButton = getView().findViewById(R.id.card_relation_countable_search_button);
        }
        return searchButton;
    }

    /**
     * The recycler view is looked up once by mode, and swipe-to-delete is attached on that first
     * call only. Swipes work only in countable mode while the field is editable, and drag-to-move
     * is disabled.
     */
    private RecyclerView getRecyclerView() {
        if (recyclerView == null) {
            // The view id depends on the mode, so countable must be set before the first call.
            int recyclerviewId = countable ? R.id.card_relation_countable_relations_recycler_view : R.id.relations_recycler_view;
            recyclerView = getView().findViewById(recyclerviewId);

            // Swipes left or right are accepted; no drag directions are given.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return countable && isEditable();
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // A swipe asks for confirmation; the dialog decides whether the row goes or
                    // comes back.
                    RelationshipFieldView.this.confirmDeleteItem(viewHolder);
                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        return recyclerView;
    }

    /**
     * Looked up once and cached; used only by countable wiring.
     */
    private Button getScanButton() {
        if (scanButton == null) {
            scanButton = getView().findViewById(R.id.card_relation_countable_scan_button);
        }
        return scanButton;
    }

    /**
     * Looked up once; setForceReadOnly checks for null because the plain layout is also used.
     */
    private RelativeLayout getExternalReaderLayout() {
        if (externalReaderLayout == null) {
            externalReaderLayout = getView().findViewById(R.id.card_relation_countable_external_reader_layout);
        }
        return externalReaderLayout;
    }

    /**
     * Looked up once; may be null, which enableDisableView checks.
     */
    private Button getSelectButton() {
        if (selectButton == null) {
            selectButton = getView().findViewById(R.id.card_field_relation_select);
        }

        return selectButton;
    }

    /**
     * Looked up once; may be null, which enableDisableView checks.
     */
    private Button getGridButton() {
        if (gridButton == null) {
            gridButton = getView().findViewById(R.id.card_field_relation_grid);
        }

        return gridButton;
    }

    /**
     * Finds the relation id by matching the document's structure, where the last match wins, then
     * builds the popup for that relation row.
     */
    private void showRelationPopupMenu(Document relatedDocument, View view) {
        // The relation id stays unknown when no structure relation matches the document
        Long relationId = DAConstants.UNKNOWN_ID;
        for (StructureRelation structureRelation : structureRelations) {
            if (relatedDocument.getStructureId().equals(structureRelation.getDetailStructureId())) {
                relationId = structureRelation.getId();
            }
        }
        DocumentRelation documentRelation = DocumentRelationDAO.getInstance()
                .findByMasterDetailAndStructureRelation(masterDocument.getId(), relatedDocument.getId(), relationId);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.ElvotiaAirPopupMenu);
        PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view, Gravity.CENTER);
        popupMenu.setOnMenuItemClickListener(new RelationMenuItemClickListener(this, documentRelation, relatedDocument));
        popupMenu.inflate(R.menu.popup_menu_relationship_field_view);
        // Duplicate stays only for relations that allow create and multi and are editable or
        // countable; delete is hidden for countable relations. Without a relation row both items
        // keep their inflated visibility.
        if (documentRelation != null) {
            StructureRelation structRel = StructureRelationDAO.getInstance()
                    .findByPrimaryKey(documentRelation.getStructureRelationId());
            if (!(structRel.isCreate() && structRel.isMulti() && (structRel.isEdit() || structRel.isCountable()))) {
                MenuItem duplicate = popupMenu.getMenu().findItem(R.id.popup_menu_relationship_field_view_duplicate);
                duplicate.setVisible(false);
            }
            if (structRel.isCountable()) {
                MenuItem delete = popupMenu.getMenu().findItem(R.id.popup_menu_relationship_field_view_delete);
                delete.setVisible(false);
            }
        }
        popupMenu.show();
    }

    /**
     * Yes removes the row; no rebinds it through notifyItemChanged so the swiped row is redrawn.
     * Not cancelable, so one button must be chosen.
     */
    private void confirmDeleteItem(final RecyclerView.ViewHolder viewHolder) {
        new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setMessage(R.string.delete_item_query_msg)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> removeDocumentAt(viewHolder, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> countableAdapter.notifyItemChanged(viewHolder.getAdapterPosition()))
                .setCancelable(false)
                .show();
    }

    /**
     * Removes the row at the holder's current adapter position, then fires both notifications.
     */
    public void removeDocumentAt(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
        countableAdapter.removeDocument(viewHolder.getAdapterPosition());
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    /**
     * Plain mode: a tap opens the document, a long press shows the popup.
     */
    private final DocumentRelationAdapter.OnItemClickListener itemClickListener = new DocumentRelationAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(Document pDocument) {
            openRelatedDocument(pDocument);
        }

        @Override
        public void onLongItemClick(Document pDocument, View view) {
            showRelationPopupMenu(pDocument, view);
        }
    };

    /**
     * Countable mode callbacks; they keep documentRelations and the database in step with the
     * adapter.
     */
    private DocumentRelationCountableAdapter.OnDocumentRelationCountableAdapterActionListener countableActionListener = new DocumentRelationCountableAdapter.OnDocumentRelationCountableAdapterActionListener() {

        @Override
        public void onClick(Document document) {
            openRelatedDocument(document);
        }

        @Override
        public void onItemRemove(Document document) {
            // Deletes the row when known, drops the map entry, then recounts the label from the
            // database.
            DocumentRelation docRel = documentRelations.get(document);
            if (docRel != null) {
                DocumentRelationDAO.getInstance().delete(docRel.getId());
            }
            documentRelations.remove(document);

            updateRelationCountAfterRemove();
        }

        @Override
        public Long onDecrement(Document document) {
            // The quantity returned by the relation is handed back to the adapter.
            Long quantity = documentRelations.get(document).decrementCount();
            notifyAllChanged();
            return quantity;
        }

        @Override
        public Long onIncrement(Document document) {
            Long quantity = documentRelations.get(document).incrementCount();
            notifyAllChanged();
            return quantity;
        }

        @Override
        public Long onEditQuantity(Document document, Long quantity) {
            // Returns the previous quantity, or 0 for a document with no mapped relation.
            Long previousQuantity = documentRelations.get(document) == null ? 0 : documentRelations.get(document).setCount(quantity, true);
            notifyAllChanged();
            return previousQuantity;
        }

        @Override
        public void onLongClick(Document document, View view) {
            showRelationPopupMenu(document, view);
        }
    };

    /**
     * Fires both notifications used after every quantity change.
     */
    private void notifyAllChanged() {
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    /**
     * Recounts from the database, since the removed document is already gone.
     */
    private void updateRelationCountAfterRemove() {
        updateRelationCount(null);
    }

    /**
     * Looks up the relation like the popup does, falling back to -1 when no structure matches.
     */
    private void openRelatedDocument(Document pDocument) {
        // The relation id stays -1 when no structure relation matches the document
        Long relationId = Long.valueOf(-1);
        for (StructureRelation structureRelation : structureRelations) {
            if (pDocument.getStructureId().equals(structureRelation.getDetailStructureId())) {
                relationId = structureRelation.getId();
            }
        }
        DocumentRelation docRel = DocumentRelationDAO.getInstance()
                .findByMasterDetailAndStructureRelation(masterDocument.getId(), pDocument.getId(), relationId);
        // Nothing to open without a document relation
        if(docRel != null) {
            Timber.d("docrelId : %d", docRel.getId());
            Intent intent = new Intent(context, DocumentActivity.class);
            intent.putExtra("doc_id", pDocument.getId());
            intent.putExtra("DOCUMENT_RELATION_ID", docRel.getId());
            intent.putExtra("IS_CREATE", false);
            // IS_EDIT comes from the first relation's edit flag, not from the field's editability.
            intent.putExtra("IS_EDIT", this.relationEditable);

            //check readOnly
            if (readOnlyByStructure.get(pDocument.getStructureId())) {
                intent.putExtra("IS_READ_ONLY", true);
            } else {
                intent.putExtra("IS_READ_ONLY", !this.isEditable());
            }
            activityResultHandler.requestActivityResult(this, DAConstants.DOCUMENT_ACTIVITY_DETAILS_REQUEST_CODE, intent);
        }
    }

    /**
     * Delete removes the relation row, the plain adapter item and refreshes the label. Duplicate
     * creates a relation with detail id -1, lets DocumentHelper copy the submission against that
     * relation id, maps the copy to the re-read relation and adds it to the countable adapter.
     * Always returns true, consuming the click.
     */
    public boolean onPopupMenuItemClick(DocumentRelation documentRelation, Document document, MenuItem item) {
        if (item.getItemId() == R.id.popup_menu_relationship_field_view_delete) {
            if (documentRelation != null) {
                DocumentRelationDAO.getInstance().delete(documentRelation.getId());
                relationAdapter.remove(document);
                updateRelationCount(null);
            }
        } else if (item.getItemId() == R.id.popup_menu_relationship_field_view_duplicate) {
            // 1- create the new document relation
            AbstractModel model = DocumentRelationDAO.getInstance()
                    .create(new DocumentRelation(masterDocument.getId(), (long) -1, documentRelation.getStructureRelationId()));

            // 2- duplicate the submission
            Document newDocument = DocumentHelper.duplicateSubmission(context,
                    Collections.singletonList(document.getId()), model.getId());

            // 3- add the document relation
            documentRelations.put(newDocument, DocumentRelationDAO.getInstance().findByPrimaryKey(model.getId()));
            if(countable) {
                countableAdapter.addDocument(newDocument);
            }
        }
        return true;
    }

    /**
     * With one detail structure, GridModeHelper opens the next sub document using that structure's
     * id and version and the first relation; otherwise SelectSubStructureActivity opens in grid
     * mode. The notifications fire right after the click, before any result returns.
     */
    public void onGridButtonClick(View view) {
        Timber.d("nb structures : %d", structures.size());

        /* With a single sub structure, open it directly. Otherwise the user chooses the structure
         * to view / edit / add.*/
        if (structures.size() == 1) {
            GridModeHelper.openNextSubDocument(context, masterDocument.getId(),
                    structures.get(0).getId(),
                    structures.get(0).getVersion(),
                    structureRelations.get(0));
        } else {
            Intent intent = new Intent(context, SelectSubStructureActivity.class);
            intent.putExtra("structure_field_id", structureField.getId());
            intent.putExtra("master_id", masterDocument.getId());
            intent.putExtra("grid_mode", true);
            activityResultHandler.requestActivityResult(this, ActivityResultRequester.RELATION, intent);
        }

        notifyValueChanged();
        notifyFieldValueChanged();
    }

}
