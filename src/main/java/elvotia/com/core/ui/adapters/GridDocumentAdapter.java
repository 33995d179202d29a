/*
 * Shows the sub-documents of a grid detail screen as list rows, with title items mixed in as
 * headers. Each document row gets a DocumentWrapper, cached by adapter position, that owns a row
 * layout holding duplicate and delete buttons and one field wrapper per active structure field.
 * getView builds that layout first, so populate can find the field wrappers by name and bind the
 * document's stored lines to them. populate also wires formula, list-item caption, dependent-list
 * and condition updates. Each edit goes through the wrapper's change listener, which writes the
 * line to the database and highlights the row; the row highlighted before it falls back to a
 * "modified" or white background, taken from a per-document cache.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.dao.ConditionDAO;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureConditionDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Condition;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.StructureCondition;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.TitleLine;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.GridDetailsListActivity;
import elvotia.com.core.ui.document.DocumentConditionV3;
import elvotia.com.core.ui.document.DocumentField;
import elvotia.com.core.ui.fieldview.FormulaFieldView;
import elvotia.com.core.ui.fieldview.SFWrapperOnChangeListener;
import elvotia.com.core.ui.fieldview.SingleListFieldView;
import elvotia.com.core.ui.fieldview.SingleListInlineFieldView;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperFactory;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperListener;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.StringUtils;
import elvotia.com.core.ws.ElvotiaLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * This adapter is used in GridDetailsListActivity since it wraps DocumentWrappers in a listview
 * DocumentWrapper contains the fields values wrapped in StructureFieldWrapper so this is the main class that coordinates
 * the whole thing, ie how to display the correct fields to their correct subDocumentRow, how to handle new rows duplication
 * and so on
 */
public class GridDocumentAdapter extends ArrayAdapter<Document> {

    private final LayoutInflater inflater;
    private final GridDetailsListActivity activity;
    private final boolean listBasedDisplay;
    private final Settings settings;
    /**
     * Holds the resource id resolved from the theme attribute title_background_color; it is used
     * as the background of the row that was edited last.
     */
    private final int titleBackgroundColor;

    private final List<StructureField> structureFields;
    private final List<StructureCondition> structureConditions;

    private HashSet<StructureField> validateFields;
    /**
     * Limits which relation rows deleteSubDocument removes along with a sub-document.
     */
    private Long structureRelationId;
    /**
     * Id of the list field that identifies each row's sub-document. When it is null, rows get no
     * duplicate button. Its value never counts as a modification, and the field is shown
     * read-only.
     */
    private Long firstListStructureFieldId;

    /**
     * Keyed by adapter position, not by document id, so any insert or removal shifts the meaning
     * of the keys; deleteSubDocument therefore drops the whole map.
     */
    private HashMap<Integer, DocumentWrapper> wrappersByPosition = new HashMap<>();
    /**
     * Per document id, whether any of its lines counts as modified. It is filled by
     * checkDocumentModified and read before falling back to a wrapper's own flag.
     */
    private final Map<Long, Boolean> documentModifiedCache = new HashMap<>();

    /**
     * -1 means no row has been highlighted yet; lastHighlightedView is the row view to reset when
     * another document is edited.
     */
    private long lastDocumentId = -1L;
    private View lastHighlightedView = null;

    /**
     * The row layout passed to super is not used for inflation, because getView builds its own
     * rows. The adapter starts empty and the caller adds the documents. The structure's conditions
     * are loaded once here.
     */
    public GridDocumentAdapter(GridDetailsListActivity context, long structureId, List<StructureField> structureFields,
                               Settings settings, Long structureRelationId) {
        super(context, R.layout.grid_document_list_item);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = context;
        this.listBasedDisplay = activity.isListBasedDisplay();

        this.structureFields = structureFields;
        this.settings = settings;
        this.structureConditions = StructureConditionDAO.getInstance().findAllByStructureId(structureId);

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.title_background_color, typedValue, true);
        // setBackgroundResource later takes this resource id; if the attribute is not a resource
        // reference, TypedValue leaves resourceId at 0.
        this.titleBackgroundColor = typedValue.resourceId;

        this.structureRelationId = structureRelationId;

    }

    /**
     * Gives the anonymous listener classes a way to reach the adapter; it is equivalent to
     * GridDocumentAdapter.this.
     */
    private GridDocumentAdapter getSelf() {
        return this;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay in step with getItemViewType: 0 for document rows and 1 for TitleLine headers,
        // so the ListView only recycles title layouts into title rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return this.getItem(position) instanceof TitleLine ? 1 : 0;
    }

    /**
     * Returns null for a position that getView has not built since the last clearWrapper.
     */
    public DocumentWrapper getWrapper(int position) {
        return wrappersByPosition.get(position);
    }

    /**
     * Drops all the cached row wrappers
     */
    public void clearWrapper() {
        // A fresh map makes the next getView of each position create a new wrapper, a new layout
        // and a new populate.
        wrappersByPosition = new HashMap<Integer, DocumentWrapper>();
    }

    /**
     * Check if a line is a modified field :
     * - it has a value
     * - it is not the first list field of the subdocument
     * - it is not the auto fill field still holding the auto fill value
     */
    public boolean isModifiedField(Line line) {
        if (line == null || TextUtils.isEmpty(line.getValue())) {
            return false;
        }

        try {
            StructureField structureField = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());

            // Return false if field is the first list field
            if (structureField.getId().equals(firstListStructureFieldId)) {
                return false;
            }

            if (structureField.getId().longValue() == activity.getAutoFillFieldId()) {
                // Check field value before returning the modified flag to false
                String modifiedValue = StringUtils.safe(line.getValue());
                if (modifiedValue.equals(activity.getAutoFillFieldValue())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Loads all lines of the document and stops at the first modified one. The result is cached
     * even when it is false, so later getView calls skip the database.
     */
    private Boolean checkDocumentModified(Long documentId) {
        boolean result = false;
        for (Line line : LineDAO.getInstance().findByDocumentId(documentId)) {
            if (isModifiedField(line)) {
                result = true;
                break;
            }
        }

        // Add to cache
        documentModifiedCache.put(documentId, result);

        return result;
    }

    /**
     * Maps the adapter position to a visible child index; for example, position 12 with first
     * visible position 10 gives child 2. Off-screen rows give null and nothing changes.
     */
    private void highlightRow(Long documentId, int position, StructureFieldWrapper structureFieldWrapper, Object newValue) {
        View view = activity.getListView().getChildAt(position - activity.getListView().getFirstVisiblePosition());
        DocumentWrapper documentWrapper = wrappersByPosition.get(position);
        if (view == null || documentWrapper == null) {
            return;
        }

        // Validate docwrapper and document
        Document document = documentWrapper.getDocument();
        if (document == null || document.getId() == null) {
            return;
        }

        // Check if rowDocument matching view
        Long rowDocId = document.getId();
        // The wrapper cached at this position may hold a different document than the one just
        // edited, so the row is only touched when the ids match.
        if (!rowDocId.equals(documentId)) {
            return;
        }

        // Set row background
        setHighlightBackground(view);

        // Refreshes the cache entry now, so that when this row loses the highlight its background
        // reflects its current lines.
        checkDocumentModified(rowDocId);

        structureFieldWrapper.markValidateFieldView();

        // Last document row we changed. Reset its background to default
        if (lastDocumentId != rowDocId && lastDocumentId != -1 && lastHighlightedView != null) {
            // Retrieve modified value from cache
            Boolean isModified = documentModifiedCache.get(lastDocumentId);
            if (isModified == null) {
                // Cache missed
                isModified = checkDocumentModified(lastDocumentId);
            }

            setRowBackground(lastHighlightedView, isModified);
        }

        // Save new last document id
        lastDocumentId = rowDocId;
        lastHighlightedView = view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Document rows ignore convertView: each position keeps the layout stored in its wrapper,
        // so field views and their listeners stay tied to one document.
        if(getItemViewType(position) == 0) {
            DocumentWrapper documentViewHolder = wrappersByPosition.get(position);
            ElvotiaLogger.log(Level.INFO, "position : " + position);

            View rowView;
            // buildRowView must run before populate, because populate looks field wrappers up by
            // name in the map that buildRowView fills through attachFieldWrapper.
            if (documentViewHolder == null) {
                ElvotiaLogger.log(Level.INFO, "documentRow null");
                documentViewHolder = new DocumentWrapper();

                rowView = buildRowView(documentViewHolder);
                wrappersByPosition.put(position, documentViewHolder);

                documentViewHolder.populate(position);
            } else {
                // For a known position, buildRowView returns the cached layout and populate is not
                // run again, so the field views keep the values they already show.
                rowView = buildRowView(documentViewHolder);
            }

            // Changement de background quand on rempli un champ
            if(documentViewHolder.getDocument().getId() == this.lastDocumentId) {
                setHighlightBackground(rowView);
            } else {
                Boolean cachedModified = documentModifiedCache.get(documentViewHolder.getDocument().getId());
                setRowBackground(rowView, cachedModified != null ? cachedModified : documentViewHolder.isModified());
            }

            return rowView;
        } else {
            View documentTitleLayout = convertView;
            TitleWrapper titleWrapper;
            // Title rows use the usual convertView recycling, with the TitleWrapper kept in the
            // view tag.
            if(documentTitleLayout == null) {
                documentTitleLayout = View.inflate(activity, R.layout.grid_document_title_item, null);
                titleWrapper = new TitleWrapper(documentTitleLayout);
                documentTitleLayout.setTag(titleWrapper);
            } else {
                titleWrapper = (TitleWrapper) documentTitleLayout.getTag();
            }
            titleWrapper.populate((TitleLine) this.getItem(position));
            return documentTitleLayout;
        }
    }

    private void setHighlightBackground(View row) {
        if (row != null) {
            row.setBackgroundResource(titleBackgroundColor);
        }
    }
    private void setRowBackground(View row, boolean isModified) {
        if (row != null) {
            if (isModified) {
                row.setBackgroundResource(R.color.not_empty_mark_color);
            } else {
                row.setBackgroundResource(R.color.white);
            }
        }

    }

    /**
     * The position is read from the wrapper when the button is clicked, not when it is built. A
     * document the activity reports as not empty asks for confirmation; an empty one is deleted at
     * once.
     */
    private void addDeleteButton(LinearLayout parentView, final DocumentWrapper documentRow) {
        View view = inflater.inflate(R.layout.delete_button_layout, parentView, false);
        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = documentRow.getPosition(); // position in the list
                final Document document = GridDocumentAdapter.this.getItem(position);
                if (document instanceof TitleLine) {
                    return;
                }
                if (!activity.isEmpty(document.getId())) {
                    // Pas vide
                    new AlertDialog.Builder(activity, R.style.AppThemeAlertDialog).setTitle(R.string.confirm)
                            .setMessage(activity.getString(R.string.confirm_sub_document_deletion))
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            })
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteSubDocument(document);

                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // Vide, suppression silencieuse
                    deleteSubDocument(document);
                }
            }


        });
        parentView.addView(view);
        parentView.addView(inflater.inflate(R.layout.horizontal_delimiter, parentView, false)); // Delimiter
    }

    /**
     * The item is removed from the adapter and the cached wrappers are dropped before the database
     * work, because every later position shifts. The relation rows whose detail_document_id is
     * this document, within structureRelationId, and the document itself are deleted in one
     * transaction; endTransaction sits in finally so the transaction is closed even if a delete
     * throws.
     */
    protected void deleteSubDocument(Document document) {
        if (document == null) {
            return;
        }

        remove(document);
        clearWrapper();
        notifyDataSetChanged();
        PictbaseDB.getInstance().beginTransaction();
        try {
            DocumentRelationDAO.getInstance().deleteByDocIds("detail_document_id",
                    Collections.singletonList(document.getId()), structureRelationId);
            DocumentDAO.getInstance().delete(document.getId());
            PictbaseDB.getInstance().transactionSuccessfull();
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }
    }


    /**
     * Looks up the row's first-list-field line and parses its value as a ListItem id. It then asks
     * the activity to add a new sub-document for the same item just below; for example, a click on
     * position 4 inserts at 5.
     */
    private void addDuplicateButton(LinearLayout parentView, final DocumentWrapper documentRow) {
        View view = inflater.inflate(R.layout.duplicate_button_layout, parentView, false);
        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve first list item
                int position = documentRow.getPosition(); // position in the list
                Document document = (Document) GridDocumentAdapter.this.getSelf().getItem(position);

                // Getting listitem value to be duplicating
                Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), firstListStructureFieldId);
                // An empty or missing line is only logged here. Parsing or lookup failures below
                // are caught and sent to Crashlytics.
                if (line == null || TextUtils.isEmpty(line.getValue())) {
                    ElvotiaLogger.log(Level.INFO, "Invalid listItem found", new Exception("Invalid listItem found. DocumentId="+document.getId()+ ", listFieldId="+ firstListStructureFieldId));
                }

                try {
                    ListItem firstListItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(line.getValue()));
                    if (firstListItem != null) {
                        // Add the documentRow to the adapter
                        activity.addDocumentToAdapter(firstListStructureFieldId, firstListItem, ++position);
                        getSelf().notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        });
        parentView.addView(view);
        parentView.addView(inflater.inflate(R.layout.horizontal_delimiter, parentView, false)); // Delimiter
    }


    /**
     * The layout is built once per wrapper: the buttons come first, then, for each active field
     * the factory can wrap, a container and a delimiter. Fields are registered by name, so a later
     * field with the same name replaces the earlier one in lookups.
     */
    private View buildRowView(final DocumentWrapper documentViewHolder) {

        LinearLayout mainRowView = (LinearLayout) inflater.inflate(R.layout.grid_document_list_item, null);
        // Add the buttons field
        LinearLayout fieldRow;
        StructureFieldWrapper sfView;
        View fieldView;
        boolean isFirstListStructureField;
        if (documentViewHolder.getParentView() != null) {
            mainRowView = documentViewHolder.getParentView();
        } else {
            if (firstListStructureFieldId != null) {
                addDuplicateButton(mainRowView, documentViewHolder);
            }
            addDeleteButton(mainRowView, documentViewHolder);

            for (final StructureField structureField : structureFields) {
                if (!structureField.isActive()) {
                    continue;
                }
                // The first list field both gets the list-item edition button and is made
                // read-only below, and only for the two single-list wrapper types.
                isFirstListStructureField = structureField.getId().equals(firstListStructureFieldId);
                boolean addListItemEditionButton = structureField.getId().equals(firstListStructureFieldId);

                sfView = StructureFieldWrapperFactory.createStructureFieldWrapper(activity, structureField, mainRowView,
                        true, addListItemEditionButton, documentViewHolder.getDocument(), null);
                if (sfView == null) {
                    continue;
                }

                fieldRow = (LinearLayout) inflater.inflate(R.layout.grid_document_list_item_container, mainRowView,
                        false);
                fieldView = inflater.inflate(R.layout.horizontal_delimiter, fieldRow, false);

                documentViewHolder.attachFieldWrapper(structureField.getName(), sfView);

                // Adding the field to the current active document
                fieldRow.addView(sfView.getView());

                mainRowView.addView(fieldRow);
                mainRowView.addView(fieldView); // Delimiter

                if (isFirstListStructureField) {
                    if (sfView instanceof SingleListFieldView) {
                        ((SingleListFieldView) sfView).setReadOnlyField(true);
                    } else if (sfView instanceof SingleListInlineFieldView) {
                        ((SingleListInlineFieldView)sfView).setReadOnlyField(true);
                    }
                }
            }

            // Caching the layout makes every later buildRowView call for this wrapper return the
            // same view.
            documentViewHolder.setParentView(mainRowView);
        }
        return mainRowView;
    }

    public void setFirstListStructureFieldId(Long firstListStructureFieldId) {
        this.firstListStructureFieldId = firstListStructureFieldId;
    }

    public Long getFirstListStructureFieldId() {
        return this.firstListStructureFieldId;
    }

    public void setValidateFields(HashSet<StructureField> validateFields) {
        this.validateFields = validateFields;
    }

    public HashSet<StructureField> getValidateFields() {
        return this.validateFields;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Each entry is cast to FormulaFieldView; populate adds only fields whose structure field is
     * of formula type.
     */
    private void updateFormulaFields(List<DocumentField> fields) {
        for (DocumentField field : fields) {
                ((FormulaFieldView)field.getSfWrapper()).updateValue();
        }
    }

    /**
     * Runs every condition of the row; a null list does nothing, and populate calls it with a null
     * field.
     */
    public void updateConditions(StructureField structureField, List<DocumentConditionV3> conds) {

        if (conds != null) {
            for(DocumentConditionV3 condition : conds) {
                condition.exec();
            }
        }
    }

    /**
     * For each list-item field whose list id equals the changed field's id, the value is turned
     * into a ListItem id taken before any comma, so "42,7" gives 42. Parents are then climbed up
     * to the target field's list level, and that item's caption is shown. For example, an item at
     * level 3 with a target at level 1 shows its grandparent's caption. An item at the same level
     * shows its own caption, one at a shallower level leaves the field unchanged, and a null value
     * clears it.
     */
    private void updateListItemFields(List<DocumentField> listItemFields, StructureFieldWrapper sfView, Object value) {
        for (DocumentField line : listItemFields) {

            if (line.getStructureField().isListItem() && line.getStructureField().getListId().equals(sfView.getStructureField().getId())) {
                if (value != null) {
                    String val = value.toString();
                    Long listItemId = val.contains(",") ? Long.valueOf(val.split(",")[0]) : Long.valueOf(val);

                    ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                    if(listItem != null && listItem.getLevel() > line.getStructureField().getListLevel().intValue()) {
                        ListItem parentItem = ListItemDAO.getInstance().findByPrimaryKey(listItem.getParentId());
                        if(parentItem != null) {
                            while(parentItem.getLevel() != line.getStructureField().getListLevel().intValue()) {
                                parentItem = ListItemDAO.getInstance().findByPrimaryKey(parentItem.getParentId());
                            }
                        }
                        if(parentItem != null && parentItem.getLevel() == line.getStructureField().getListLevel().intValue()) {
                            line.getSfWrapper().setValue(parentItem.getCaption());
                        }
                    } else if(listItem != null && listItem.getLevel() == line.getStructureField().getListLevel().intValue()) {
                        line.getSfWrapper().setValue(listItem.getCaption());
                    }
                } else {
                    line.getSfWrapper().setValue(null);
                }
            }
        }
    }

    /**
     * On each edit: formula fields are recomputed and list-item captions refreshed. If the field
     * has dependents, each dependent is cleared, then its own dependents in turn, and its root
     * list is reset from the new value. Conditions run last, and only for conditional fields.
     */
    private StructureFieldWrapperListener createValueChangeListener(final Document document, final List<DocumentConditionV3> conditions, final List<DocumentField> formulaFields, DocumentField documentField, final List<DocumentField> docFields, final List<DocumentField> listItemFields) {
        return new StructureFieldWrapperListener() {
            @Override
            public void onValueChanged(StructureFieldWrapper sfView, Object newValue) {

                StructureField structureField = sfView.getStructureField();

                updateFormulaFields(formulaFields);

                updateListItemFields(listItemFields, sfView, newValue);

                if (structureField.isDependent()) {
                    for (DocumentField line : docFields) {
                        if(line.getSfWrapper().getStructureField().getDependentFieldId() != null) {
                            if (line.getSfWrapper().getStructureField().getDependentFieldId().equals(structureField.getId())) {
                                // The root list is set to -1 while clearing. It then takes the
                                // part after the comma of the new value ("42,7" gives 7) or the
                                // whole value, and becomes null when the new value is an empty
                                // string.
                                line.getSfWrapper().setRootListId(-1L);
                                line.getSfWrapper().setValue(null);
                                line.getLine().setValue(null);
                                updateListItemFields(listItemFields, line.getSfWrapper(), null);
                                clearDependentFields(line.getSfWrapper(), docFields);
                                if(newValue != null) {
                                    String val = newValue.toString();
                                    if (TextUtils.isEmpty(val)) {
                                        line.getSfWrapper().setRootListId(null);
                                        continue;
                                    }
                                    if (val.contains(",")) {
                                        line.getSfWrapper().setRootListId(Long.parseLong(val.split(",")[1]));
                                    } else {
                                        line.getSfWrapper().setRootListId(Long.parseLong(val));
                                    }
                                }
                            }
                        }
                    }
                }


                if(structureField.isConditional()) {
                    updateConditions(structureField, conditions);
                }
            }
        };
    }

    /**
     * Clears, depth-first, every field whose dependent field id points at the given one, then the
     * fields depending on those; for example, with A then B then C, clearing from A empties B and
     * then C.
     */
    private void clearDependentFields(StructureFieldWrapper structureField, List<DocumentField> docFields) {
        if(structureField.getStructureField().getDependentFieldId() != null) {
            for (DocumentField docField : docFields) {
                if(docField.getStructureField().getDependentFieldId() != null) {
                    if (docField.getStructureField().getDependentFieldId().equals(structureField.getStructureField().getId())) {
                        docField.getSfWrapper().setValue(null);
                        docField.getLine().setValue(null);
                        docField.getSfWrapper().setRootListId(-1L);
                        updateListItemFields(docFields, docField.getSfWrapper(), null);
                        clearDependentFields(docField.getSfWrapper(), docFields);
                    }
                }
            }
        }
    }

    /**
     * Per-row state: the document, its layout, the field wrappers by name, and the lists that
     * populate fills for formulas, list-item captions and conditions.
     */
    public class DocumentWrapper {
        private int position;
        private LinearLayout parentView;
        private Document document;
        private final HashMap<String, StructureFieldWrapper> fieldWrappers = new HashMap<String, StructureFieldWrapper>();
        private final List<DocumentField> listItemFields = new ArrayList<>();
        private final List<DocumentField> formulaFields = new ArrayList<DocumentField>();
        private final List<Long> processedIds = new ArrayList<Long>();
        private final List<DocumentField> documentFields = new ArrayList<DocumentField>();
        private boolean hasModifiedField = false;
        private final List<DocumentConditionV3> conditions = new ArrayList<>();
        private final List<DocumentConditionV3> pendingConditions = new ArrayList<>();

        public List<DocumentConditionV3> getConditions() {
            return this.conditions;
        }
        public Document getDocument() {
            return document;
        }

        public int getPosition() {
            return this.position;
        }

        public StructureFieldWrapper getStructureFieldWrapperByFieldName(String fieldName) {
            return fieldWrappers.get(fieldName);
        }

        /**
         * Only the first DocumentField whose id matches is checked. It counts as required only if
         * its view is VISIBLE and its structure field is required for submit; no match gives
         * false.
         */
        public boolean isRequiredForSubmit(long structureFieldId) {
            for (DocumentField docField :documentFields) {
                if (docField.getId() == structureFieldId) {
                    return ((docField.getSfWrapper().getView().getVisibility() == View.VISIBLE) && docField.getStructureField().isRequiredForSubmit());
                }
            }
            return false;
        }

        /**
         * Values are cast to String, so wrappers must report String or null; TextUtils.isEmpty
         * treats null as empty. A new non-empty value that differs stores the wrapper's value and
         * label, and clearing a non-empty value stores empty strings. Unchanged values write
         * nothing, and a missing line is not created.
         */
        private final SFWrapperOnChangeListener valueChangeListener = new SFWrapperOnChangeListener() {
            @Override
            public void onValueChanged(StructureFieldWrapper sfView, Object oldValue, Object newValue) {
                // Do not save fields that have no value
                boolean shouldRefresh = false;
                if(!TextUtils.isEmpty((String) newValue)) {
                    if (!newValue.equals(oldValue)) {
                        shouldRefresh = true;
                        Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),sfView.getStructureField().getId());
                        if (line != null) {
                            line.setValue(sfView.getValue());
                            line.setLabel(sfView.getLabel()); 
                            LineDAO.getInstance().update(line);
                        }
                    }
                } else {
                    if(!TextUtils.isEmpty((String) oldValue) && !oldValue.equals(newValue)) {
                        shouldRefresh = true;
                        Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(),sfView.getStructureField().getId());
                        if(line != null) {
                            line.setValue("");
                            line.setLabel("");
                            LineDAO.getInstance().update(line);
                        }
                    }
                }
                if (shouldRefresh) {
                    // position is the one set by populate, and highlightRow checks it against the
                    // document id again.
                    getSelf().highlightRow(document.getId(), position, sfView, newValue);
                }
            }
        };

        public LinearLayout getParentView() {
            return this.parentView;
        }

        public void setParentView(LinearLayout parentView) {
            this.parentView = parentView;
        }

        /**
         * Must run after buildRowView has registered the wrappers. It resets the row's lists, then
         * binds each stored line to the wrapper with the same field name. Lines whose structure
         * field no longer exists are logged and skipped; lines without a wrapper, such as inactive
         * fields, are skipped silently.
         */
        public void populate(int position) {
            this.position = position;
            this.document = GridDocumentAdapter.this.getItem(position);

            conditions.clear();

            processedIds.clear();
            formulaFields.clear();
            documentFields.clear();
            listItemFields.clear();

            Iterator<Line> itr = LineDAO.getInstance().findByDocumentId(document.getId()).iterator();
            Line line;

            // Bind the fields from the lines with their field view
            String structureFieldName;

            hasModifiedField = false;

            StructureFieldDAO structureFieldAccessor = StructureFieldDAO.getInstance();
            StructureField structureField;
            StructureFieldWrapper sfView;
            while (itr.hasNext()) {
                // Check if the structure field still exists, if not skip this line
                line = itr.next();
                structureField = structureFieldAccessor.findByPrimaryKey(line.getStructureFieldId());
                if(structureField == null) {
                    Crashlytics.logException(new Exception("Failed to retrieve the structureField for structureId " + document.getStructureId() + " and structureFieldId " + line.getStructureFieldId()));
                    continue;
                }
                structureFieldName = structureField.getName();
                sfView = fieldWrappers.get(structureFieldName);
                if(sfView != null) {

                    final DocumentField documentField = new DocumentField(line, sfView);
                    documentFields.add(documentField);
                    // The listener gets the wrapper's own lists by reference, so fields added
                    // later in this loop are still seen when it fires.
                    documentField.setWrapperListener(createValueChangeListener(document, conditions, formulaFields, documentField, documentFields, listItemFields));
                    String lineVal = line.getValue();

                    sfView.setLine(line);
                    sfView.setValue(lineVal);

                    if (!hasModifiedField && isModifiedField(line)) {
                        hasModifiedField = true;
                    }

                    if (structureField.isFormulaType()) {
                        formulaFields.add(documentField);
                    }
                    if (structureField.isListItem()) {
                        listItemFields.add(documentField);
                    }
                }
            }

            // For each field with condition uuids, a condition is built around that field, with
            // the fields named by each found condition as parameters. Uuids that match no
            // condition still add a null entry to the list but add no parameter.
            for(DocumentField line : documentFields) {
                List<String> listCdtUuids = line.getStructureField().getListCdtUuids();
                 if (listCdtUuids != null) {
                     List<Condition> ccondList = new ArrayList<>();
                     for(String cdtUuid : listCdtUuids) {
                         ccondList.add(ConditionDAO.getInstance().findFirstByField("uuid", cdtUuid));
                     }
                     DocumentConditionV3 crd = new DocumentConditionV3(ccondList, new AtomicReference<>(line));
                        for(Condition cond : ccondList) {
                            if(cond != null && cond.getFields() != null) {
                                for (String fieldName : cond.getFields()) {
                                   for (DocumentField lin : documentFields) {
                                       if (lin.getStructureField().getName().equals(fieldName)) {
                                           crd.addParamField(new AtomicReference<>(lin));
                                       }
                                   }
                                }
                            }
                        }
                    conditions.add(crd);
                 }
            }

            // handle listes dépendantes
            for(DocumentField line : documentFields) {
                if(line.getStructureField().isDependent()) {
                    for(DocumentField destLine : documentFields) {
                        if(line.getStructureField().getId().equals(destLine.getStructureField().getDependentFieldId())) {
                            try {
                                String itemValue = line.getLine().getValue();
                                if(itemValue == null || TextUtils.isEmpty(itemValue)) continue;
                                if (itemValue.contains(",")) {
                                    destLine.getSfWrapper().setRootListId(Long.parseLong(itemValue.split(",")[1]));
                                } else {
                                    destLine.getSfWrapper().setRootListId(Long.parseLong(itemValue));
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }


            // Evaluates all conditions once with the freshly bound values, before any edit.
            updateConditions(null, conditions);

            // Recomputes the list-item captions from the stored values of every single and
            // multiple list field.
            if(listItemFields.size() > 0) {
                for(DocumentField line : documentFields) {
                    if(line.getStructureField().isListMultipleType() || line.getStructureField().isListSingleType()) {
                        updateListItemFields(listItemFields, line.getSfWrapper(), line.getLine().getValue());
                    }
                }
            }
        }

        private boolean isModified() {
            return hasModifiedField;
        }

        /**
         * Setting the listener replaces any earlier one on that wrapper, so each wrapper reports
         * edits to exactly one row.
         */
        public void attachFieldWrapper(String name, StructureFieldWrapper fieldWrapper) {
            fieldWrappers.put(name, fieldWrapper);

            // Setting the onChange document : to be executed on each value change
            fieldWrapper.setOnChangeListener(valueChangeListener);
        }
    }
}
