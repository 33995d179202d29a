/*
 * Turns a list of documents into editable grid rows for a details list activity. Each document row
 * is built from field wrappers for the active-by-default structure fields, while title items use a
 * separate, recycled view type. Rows are cached per position in DocumentWrapper objects, whose
 * populate loads the document's lines from the database into the wrappers and wires up change
 * listeners, formula parameters, dependent list roots and access-right conditions. When a field
 * value changes, the row's listener writes the line back through LineDAO, and
 * refreshRowForDocument recolors the changed row and the previously selected row using a
 * per-document cache of modified flags. Deleting a sub-document removes it from the adapter, drops
 * all cached rows, and deletes its relation and record in one transaction.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.AbstractModel;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.TitleLine;
import com.elvotia.core.edition.conditions.AccessRightsUpdater;
import com.elvotia.core.edition.conditions.FieldAccessRights;
import com.elvotia.core.edition.document.DocumentField;
import com.elvotia.core.edition.fields.SFWrapperOnChangeListener;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;
import com.elvotia.core.edition.fields.complex.list.SingleListFieldView;
import com.elvotia.core.edition.fields.complex.list.SingleListInlineFieldView;
import com.elvotia.core.edition.fields.dependant.FormulaFieldView;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import kotlin.Unit;

import org.koin.java.standalone.KoinJavaComponent;

public class GridDocumentAdapter extends ArrayAdapter<Document>
{
    public static final int DEFAULT_INDEX = 0;
    final GridDetailsListActivity activity;
    final int titleBackgroundColorRes;
    /**
     * Id of the structure field locked read-only as the row's first single-list field. Its value
     * is ignored when deciding whether a line counts as modified, and while it is null no add
     * button is placed on rows.
     */
    Long firstListStructureFieldId;
    private Long listStructureId;
    private final List<StructureField> structureFields;
    private final LayoutInflater inflater;
    /**
     * Row cache keyed by adapter position, not by document id. Removing an item shifts positions,
     * which is why deleteSubDocument replaces the whole map through clearWrapper.
     */
    private HashMap<Integer, DocumentWrapper> wrappers = new HashMap<>();
    /**
     * Modified flag per document id, written by hasModifiedLines and read when recoloring rows.
     * Entries are overwritten but never removed here.
     */
    private final Map<Long, Boolean> modifiedByDocumentId = new HashMap<>();
    /**
     * -1 means no document has been edited yet. It is set together with selectedView, the row view
     * that last received the selected background.
     */
    private long selectedDocumentId = -1;
    private View selectedView = null;
    /**
     * Shared by every row: populate registers each row's field permissions on it, and
     * runConditions later applies the resulting rights.
     */
    private AccessRightsUpdater accessRightsUpdater = KoinJavaComponent.get(AccessRightsUpdater.class);

    public GridDocumentAdapter(final GridDetailsListActivity activity, List<StructureField> structureFields, Long listStructureId)
    {
        super(activity, R.layout.grid_document_list_item);

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.structureFields = structureFields;

        // The theme attribute is resolved so that titleBackgroundColorRes keeps the resource id it
        // points to, not a resolved color value.
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.title_background_color, typedValue, true);

        titleBackgroundColorRes = typedValue.resourceId;
        this.listStructureId = listStructureId;
    }

    /**
     * Reruns all registered conditions and shows or hides each field according to its visibility
     * right.
     */
    static void runAllConditions(GridDocumentAdapter gridDocumentAdapter)
    {
        gridDocumentAdapter.accessRightsUpdater.runConditions((rights, field)-> {
            gridDocumentAdapter.applyAccessRights(rights, field);
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs after a field in the row at position changed. The position is offset by the first
     * visible position to get the ListView child index. When no child view or cached wrapper exists there, or the row now
     * holds another document, nothing is refreshed.
     */
    static void refreshRowForDocument(GridDocumentAdapter gridDocumentAdapter, Long docId, int position, StructureFieldWrapper wrapper, Object result)
    {
        View row = gridDocumentAdapter.activity.getListView().getChildAt(
                position - gridDocumentAdapter.activity.getListView().getFirstVisiblePosition());
        //if the row exists and the documentId is the same as the current
        DocumentWrapper documentRow = gridDocumentAdapter.wrappers.get(position);
        // Both the visible child and the cached wrapper must exist. For example, position 12 with
        // first visible position 10 maps to child index 2, which is null when that row is scrolled
        // off screen.
        if (row != null && documentRow != null) {
            AbstractModel document = documentRow.getDocument();
            if (document != null && document.getId() != null) {
                Long documentId = document.getId();
                if (documentId.equals(docId)) {
                    //mark the currently modified document line
                    gridDocumentAdapter.activity.runOnUiThread(new ApplyBackgroundRunnable(gridDocumentAdapter, row));
                    // Recomputes and caches this document's modified flag. The returned value is
                    // unused here; only the cache update matters for later getView calls.
                    gridDocumentAdapter.hasModifiedLines(documentId);
                    // Conditions are rerun only when the changed field is conditional, so that
                    // fields whose visibility depends on it are shown or hidden again.
                    if (wrapper.getStructureField().isConditional()) {
                        gridDocumentAdapter.accessRightsUpdater.runConditions((rights, field)-> {
                            gridDocumentAdapter.applyAccessRights(rights, field);
                            return Unit.INSTANCE;
                        });
                    }
                    wrapper.markValidateFieldView();

                    // Update the line that was selected before
                    if (gridDocumentAdapter.selectedDocumentId != documentId
                            && gridDocumentAdapter.selectedDocumentId != -1 && gridDocumentAdapter.selectedView != null) {

                        // The previously selected row gets back its modified or plain background.
                        // The cached flag is used when present; otherwise it is computed and
                        // cached by hasModifiedLines.
                        boolean isModified;
                        Boolean isModifiedDocument = gridDocumentAdapter.modifiedByDocumentId.get(gridDocumentAdapter.selectedDocumentId);
                        if (Objects.isNull(isModifiedDocument))
                            isModifiedDocument = gridDocumentAdapter.hasModifiedLines(gridDocumentAdapter.selectedDocumentId);
                        isModified = Objects.requireNonNull(isModifiedDocument);

                        if (gridDocumentAdapter.selectedView != null) {
                            gridDocumentAdapter.activity.runOnUiThread(
                                    new MarkBackgroundRunnable(gridDocumentAdapter, isModified, gridDocumentAdapter.selectedView));
                        }
                    }

                    // Set the current document as the selected one
                    gridDocumentAdapter.selectedDocumentId = documentId;
                    gridDocumentAdapter.selectedView = row;
                }
            }
        }
    }

    /**
     * Only the visibility right is used: a visible field is displayed, anything else is hidden.
     */
    final void applyAccessRights(FieldAccessRights rights, DocumentField field)
    {
        if (rights.getVisible())
        {
            field.getSfWrapper().display(null);
        }
        else
        {
            field.getSfWrapper().hide();
        }
    }

    /**
     * Depth-first clearing of every field whose dependentFieldId is fw's field id. The wrapper
     * value and the line value are nulled, the root list is reset to -1, list-item fields tied to
     * the field are emptied, and then that field's own dependents are cleared. For a chain A to B
     * to C, clearing A's dependents clears B and then C.
     */
    final void clearDependentFields(StructureFieldWrapper fw, List<DocumentField> fields)
    {
        if (fw.getStructureField().getDependentFieldId() != null)
        {
            for (DocumentField dF : fields)
            {
                if (dF.getStructureField().getDependentFieldId() != null &&
                        dF.getStructureField().getDependentFieldId().equals(fw.getStructureField().getId()))
                {
                    dF.getSfWrapper().setValue(null);
                    dF.getLine().setValue(null);
                    dF.getSfWrapper().setRootListId(-1L);
                    updateListItemValues(fields, dF.getSfWrapper(), null);
                    //Clear dependent of this field
                    clearDependentFields(dF.getSfWrapper(), fields);
                }
            }
        }
    }


    private View createRowView(final DocumentWrapper documentWrapper)
    {

        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.grid_document_list_item, null);

        // A wrapper that has already built its row returns that same view, so the field wrappers
        // and listeners registered on it stay in use. The convertView passed to getView is not
        // reused for document rows.
        if(documentWrapper.getParentView() != null)
        {
            return documentWrapper.getParentView();
        }

        //At the top of datamode list add a subitem button and a delete button
        if(Settings.getInstance().areGridModeAddRemoveButtonsEnabled())
        {
            if(firstListStructureFieldId != null){
                final View buttonLayoutAdd = inflater.inflate(R.layout.duplicate_button_layout, rowView, false);
                buttonLayoutAdd.setVisibility(View.VISIBLE);
                buttonLayoutAdd.findViewById(R.id.button)
                        .setOnClickListener(new ListItemClickListener(this, documentWrapper));
                rowView.addView(buttonLayoutAdd);
                rowView.addView(inflater.inflate(R.layout.horizontal_delimiter, rowView, false));
            }

            final View buttonLayoutRemove = inflater.inflate(R.layout.delete_button_layout, rowView, false);
            buttonLayoutRemove.setVisibility(View.VISIBLE);
            buttonLayoutRemove.findViewById(R.id.button)
                    .setOnClickListener(new DeleteDocumentClickListener(this, documentWrapper));

            rowView.addView(buttonLayoutRemove);
            rowView.addView(inflater.inflate(R.layout.horizontal_delimiter, rowView, false));
        }

        // Fields appear in structureFields order. Fields that are inactive by default are skipped,
        // and a null wrapper from the factory adds no container.
        for (StructureField sf : structureFields)
        {
            if (!sf.isActiveByDefault())
            {
                continue;
            }

            boolean isFirstSingleListField = sf.getId().equals(firstListStructureFieldId);
            StructureFieldWrapper sfWrapper = StructureFieldWrapperFactory
                    .createStructureFieldWrapper(activity, sf, rowView, true,
                            sf.getId().equals(firstListStructureFieldId), documentWrapper.getDocument(), null);

            if (sfWrapper != null)
            {
                LinearLayout fieldContainer = (LinearLayout) inflater.inflate(R.layout.grid_document_list_item_container, rowView, false);

                View delimiterView = inflater.inflate(R.layout.horizontal_delimiter, fieldContainer, false);
                // Registration attaches this row's change listener. populate later matches lines
                // to wrappers by this same field name, so a later field with the same name
                // replaces the earlier entry.
                documentWrapper.registerWrapper(sf.getName(), sfWrapper);
                fieldContainer.addView(sfWrapper.getView());
                rowView.addView(fieldContainer);
                rowView.addView(delimiterView);

                //Lock the first position single list field in data mode
                if (isFirstSingleListField)
                {
                    // Only these two single-list wrapper types are locked; any other wrapper type
                    // for the first list field stays editable.
                    if (sfWrapper instanceof SingleListFieldView)
                    {
                        SingleListFieldView singleListFieldView = (SingleListFieldView) sfWrapper;
                        singleListFieldView.setReadOnlyField(true);
                    }
                    else if (sfWrapper instanceof SingleListInlineFieldView)
                    {
                        SingleListInlineFieldView singleListInlineFieldView = (SingleListInlineFieldView) sfWrapper;
                        singleListInlineFieldView.setReadOnlyField(true);
                    }
                }
            }
        }
        // Stored so that later getView calls for this position return the same view.
        documentWrapper.setParentView(rowView);
        return rowView;
    }

    /**
     * Type 0 is a document row and type 1 is a TitleLine row; ListView hands a convertView back
     * only to rows of the same type.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (getItem(position) instanceof TitleLine)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (getItemViewType(position) == 0)
        {
            DocumentWrapper documentRow = wrappers.get(position);
            ElvotiaLogger.log(Level.INFO, "position : "+position);
            View rowView = convertView;

            // On the first visit to a position, populate runs twice. The first call, with no
            // wrappers registered yet, only sets the document and position that createRowView
            // needs, and it binds no fields because wrappersByName is still empty. The second
            // call, made after the row is built, pushes the lines into the now-registered
            // wrappers.
            if (documentRow == null)
            {
                ElvotiaLogger.log(Level.INFO, "documentRow null");
                documentRow = new DocumentWrapper();
                documentRow.populate(position);

                rowView = createRowView(documentRow);
                wrappers.put(position, documentRow);
                documentRow.populate(position);
            }
            else
            {
                // A cached row is not populated again; it shows whatever its wrappers currently
                // hold.
                rowView = createRowView(documentRow);
            }

            // The selected row keeps the selected background. Other rows show the cached modified
            // flag of their document, else the one computed by the last populate.
            if (documentRow.getDocument().getId().longValue() == selectedDocumentId)
            {
                //Current selected Document
                if (rowView != null)
                {
                    activity.runOnUiThread(new ApplyBackgroundRunnable(this, rowView));
                }
            }
            else
            {
                // The cache is preferred because it is refreshed after edits, whereas
                // documentRow.modified reflects only the last populate.
                Boolean cachedModified = modifiedByDocumentId.get(documentRow.getDocument().getId());
                boolean isModifiedDocument = cachedModified != null ? cachedModified : documentRow.modified;
                if (rowView != null)
                {
                    activity.runOnUiThread(new MarkBackgroundRunnable(this, isModifiedDocument, rowView));
                }
            }
            return rowView;
        }
        else
        {
            // Title rows use the view holder kept in the view's tag. The view type guarantees that
            // a recycled convertView here is a title row.
            TitleWrapper viewHolder;
            View rowView = convertView;
            if (rowView == null)
            {
                rowView = View.inflate(activity, R.layout.grid_document_title_item, null);
                viewHolder = new TitleWrapper(rowView);
                rowView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (TitleWrapper) rowView.getTag();
            }
            TitleLine docLine = (TitleLine) getItem(position);

            viewHolder.populate(docLine);
            return rowView;
        }
    }

    /**
     * Returns null for positions not built yet, or after clearWrapper.
     */
    public DocumentWrapper getWrapper(int position)
    {
        return wrappers.get(position);
    }

    /**
     * State of one document row: the field wrappers by name plus the DocumentField lists that
     * populate rebuilds. allFields holds every line bound to a wrapper, formulaFields the
     * formula-type ones, and documentFields the list-item ones.
     */
    public class DocumentWrapper
    {
        final GridDocumentAdapter adapter = GridDocumentAdapter.this;

        private final HashMap<String, StructureFieldWrapper> wrappersByName = new HashMap<>();
        private final List<DocumentField> documentFields = new ArrayList<>();
        private final List<DocumentField> formulaFields = new ArrayList<>();
        private final List<Long> fieldIds = new ArrayList<>();
        private final List<DocumentField> allFields = new ArrayList<>();
        private Document document;
        private int position;
        private LinearLayout parentView;
        /**
         * True when at least one bound line counts as modified according to isModifiedField;
         * recomputed by each populate.
         */
        private boolean modified = false;

        void registerWrapper(String fieldName, StructureFieldWrapper fieldWrapper)
        {
            wrappersByName.put(fieldName, fieldWrapper);

            fieldWrapper.setOnChangeListener(changeListener);
        }

        public Document getDocument()
        {
            return document;
        }

        public LinearLayout getParentView()
        {
            return parentView;
        }

        public int getPosition()
        {
            return position;
        }

        public StructureFieldWrapper getStructureFieldWrapperByFieldName(String FieldName)
        {
            return wrappersByName.get(FieldName);
        }

        /**
         * Looks the field up by DocumentField id. It is required for submit only while its view is
         * visible, so fields hidden by conditions do not block submission. An unknown id returns
         * false.
         */
        public boolean isRequiredForSubmit(long fieldId)
        {
            for(DocumentField dF : allFields)
            {
                if (dF.getId() == fieldId) {
                    StructureFieldWrapper wrapper = dF.getSfWrapper();
                    return wrapper.getView().getVisibility() == View.VISIBLE && wrapper.isRequired();
                }
            }
            return false;
        }

        public void populate(int position)
        {
            this.position = position;
            document = GridDocumentAdapter.this.getItem(position);

            formulaFields.clear();
            fieldIds.clear();
            allFields.clear();
            documentFields.clear();
            // Requires a document at this position, since its id is dereferenced here.
            List<Line> lines = LineDAO.getInstance().findByDocumentId(document.getId());
            modified = false;


            BaseDAO<StructureField> strFieldDAO = StructureFieldDAO.getInstance();
            for (Line line : lines)
            {
                StructureField strField =strFieldDAO.findByPrimaryKey(line.getStructureFieldId());
                // Lines whose structure field no longer exists are skipped.
                if (strField == null) continue;

                String strFieldName = strField.getName();
                StructureFieldWrapper fieldWrapper = wrappersByName.get(strFieldName);
                // Lines without a registered wrapper, such as those of inactive fields, produce no
                // DocumentField.
                if (fieldWrapper != null)
                {
                    DocumentField docField = new DocumentField(line, fieldWrapper);
                    allFields.add(docField);
                    // Every field's listener shares the same three lists, so fields added later in
                    // this loop are visible to it as well.
                    docField.setWrapperListener(new StructureValueChangeListener(GridDocumentAdapter.this, formulaFields, documentFields, allFields));
                    String fieldValue = line.getValue() ;
                    fieldWrapper.setLine(line);
                    fieldWrapper.setValue(fieldValue);
                    // Short-circuits: once one line counts as modified, the remaining lines are
                    // not checked.
                    if (!modified)
                    {
                        modified = isModifiedField(line);
                    }

                    if (strField.isFormulaType())
                    {
                        formulaFields.add(docField);
                    }
                    if (strField.isListItem())
                    {
                        documentFields.add(docField);
                    }

                }
            }

            //update Conditions
            for (DocumentField docField : allFields)
            {
                // Permissions are registered for every bound field before formulas are wired and
                // conditions run.
                accessRightsUpdater.addFieldPermissions(allFields, docField, document);
            }
            //set all formula fields
            for (DocumentField docField : formulaFields)
            {
                // The cast relies on formula-type fields always having a FormulaFieldView wrapper.
                FormulaFieldView formulaFieldView = (FormulaFieldView) docField.getSfWrapper();

                // A formula that declares required fields receives only those, matched by
                // structure field name. A formula with none receives every bound field, itself
                // included.
                if (!formulaFieldView.getRequiredFields().isEmpty())
                {
                    for (DocumentField fieldName : allFields)
                    {
                        if (formulaFieldView.getRequiredFields().contains(fieldName.getStructureField().getName()))
                            formulaFieldView.addParamField(new AtomicReference<>(fieldName), fieldName.getStructureField().getName());
                    }
                }
                else
                {
                    for (DocumentField fieldName : allFields)
                    {
                        formulaFieldView.addParamField(new AtomicReference<>(fieldName), fieldName.getStructureField().getName());
                    }
                }
            }

            // SET ROOT LIST ID
            for(DocumentField dF : allFields) {
                // For each dependent field, every field that names it through dependentFieldId
                // gets a root list id parsed from its line value. For example, "12,34" gives 34
                // and "34" gives 34. Empty values are skipped, and a non-numeric value only prints
                // a stack trace.
                if(dF.getStructureField().isDependent()) {
                    for (DocumentField dependentDF : allFields) {
                        if (dF.getStructureField().getId().equals(dependentDF.getStructureField().getDependentFieldId())) {
                            try {
                                if (dF.getLine().getValue() == null || TextUtils.isEmpty(dF.getLine().getValue())) {
                                    continue;
                                } else if (dF.getLine().getValue().contains(",")) {
                                    String[] dependentValue = dF.getLine().getValue().split(",");
                                    dependentDF.getSfWrapper().setRootListId(Long.parseLong(dependentValue[1]));
                                } else {
                                    //set parent list id, so we can filter dependent child list
                                    dependentDF.getSfWrapper().setRootListId(Long.parseLong(dF.getLine().getValue()));
                                }
                            } catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Runs after all permissions have been registered, applying the rights to this row's
            // fields.
            accessRightsUpdater.runConditions(new DocumentFieldRightsFunction( this));

            // populate simple or multiple lists
            if (!documentFields.isEmpty())
            {
                for (DocumentField listDocField : allFields)
                {
                    if (listDocField.getStructureField().isListMultipleType() || listDocField.getStructureField().isListSingleType())
                    {
                        updateListItemValues(documentFields, listDocField.getSfWrapper(), listDocField.getLine().getValue());
                    }
                }
            }

        }

        public void setParentView(LinearLayout parentView)
        {
            this.parentView = parentView;
        }

        /**
         * Values are cast to String, so wrappers must report a String or null. When the flag ends
         * up true, the stored line is updated and the row is refreshed.
         */
        private final SFWrapperOnChangeListener changeListener = new SFWrapperOnChangeListener()
        {
            @Override
            public void onValueChanged(StructureFieldWrapper wrapper, Object oldValue, Object newValue)
            {
                boolean fieldValueChanged = false;

                // New non-empty value that differs from the old one: the line stores the wrapper's
                // value and label. New value empty but old non-empty: the line is blanked to "".
                // Any other case changes nothing and triggers no refresh. The change counts even
                // when no line exists to update.
                if (!TextUtils.isEmpty((String)newValue))
                {
                    if (newValue.equals(oldValue))
                    {
                        fieldValueChanged = false;
                    }
                    else
                    {
                        Line modifiedLine = LineDAO.getInstance()
                                .findByDocumentIdAndFieldId(document.getId(), wrapper.getStructureField().getId());
                        if (modifiedLine != null)
                        {
                            // Stores the wrapper's current value and label rather than newValue
                            // itself.
                            modifiedLine.setValue(wrapper.getValue());
                            modifiedLine.setLabel(wrapper.getLabel());
                            LineDAO.getInstance().update(modifiedLine);
                        }
                        fieldValueChanged = true;
                    }
                }
                else if (!TextUtils.isEmpty((String)oldValue))
                {
                    if (oldValue.equals(newValue))
                    {
                        fieldValueChanged = false;
                    }
                    else
                    {
                        Line modifiedLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), wrapper.getStructureField().getId());
                        if (modifiedLine != null)
                        {
                            modifiedLine.setValue("");
                            modifiedLine.setLabel("");
                            LineDAO.getInstance().update(modifiedLine);
                        }
                        fieldValueChanged = true;
                    }
                }

                if (fieldValueChanged)
                {
                    //refresh the row of the changed document
                    refreshRowForDocument(GridDocumentAdapter.this, document.getId(), position, wrapper, newValue);
                }
            }
        };

    }

    /**
     * A line counts as modified when its value is non-empty, its field is not the first list
     * field, and it is not the auto-fill field holding exactly the activity's auto-fill value.
     * With auto-fill value "A", a line of that field holding "A" is unmodified, while one holding
     * "B" is modified.
     */
    public boolean isModifiedField(Line line)
    {
        if (line == null || TextUtils.isEmpty(line.getValue()))
        {
            return false;
        }
        try
        {
            StructureField field = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());

            return !field.getId().equals(firstListStructureFieldId) &&
                    !(field.getId().longValue() == activity.getAutoFillFieldId() && StringUtils.safe(line.getValue()).equals(activity.getAutoFillFieldValue()));
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Updates each list-item field whose listId equals fw's field id. Only the first part of the
     * result is parsed: "45,3" looks up item 45. An item deeper than the field's level is replaced
     * by its ancestor at that level; for example, a level 3 item with a field at level 1 climbs to
     * its level 1 grandparent. An item at the same level shows its own caption, a shallower or
     * unknown item leaves the field unchanged, and a null result clears it. A non-numeric result
     * throws NumberFormatException out of this method.
     */
    final void updateListItemValues(List<DocumentField> fields, StructureFieldWrapper fw, Object result)
    {
        for (DocumentField dF : fields)
        {
            if (dF.getStructureField().isListItem() &&
                    dF.getStructureField().getListId().equals(fw.getStructureField().getId()))
            {
                if (result != null)
                {
                    String value = result.toString();
                    Long valueLong;
                    if (value.contains(","))
                    {
                        String stringLong = value.split(",")[0];
                        valueLong = Long.parseLong(stringLong);
                    }
                    else
                    {
                        valueLong = Long.parseLong(value);
                    }

                    ListItem li = ListItemDAO.getInstance().findByPrimaryKey(valueLong);

                    if (li != null && li.getLevel() > dF.getStructureField().getListLevel())
                    {
                        ListItem ancestor = ListItemDAO.getInstance().findByPrimaryKey(li.getParentId());

                        if (ancestor != null)
                        {
                            while (ancestor.getLevel() != dF.getStructureField().getListLevel())
                            {
                                ancestor = ListItemDAO.getInstance().findByPrimaryKey(ancestor.getParentId());
                            }
                        }

                        if (ancestor != null && ancestor.getLevel() == dF.getStructureField().getListLevel())
                        {
                            dF.getSfWrapper().setValue(ancestor.getCaption());
                        }
                    }
                    else if (li != null && li.getLevel() == dF.getStructureField().getListLevel())
                    {
                        dF.getSfWrapper().setValue(li.getCaption());
                    }
                }
                else
                {
                    dF.getSfWrapper().setValue(null);
                }
            }
        }
    }

    /**
     * Stops at the first modified line and caches the result for the document either way,
     * including false for a document with no lines.
     */
    private Boolean hasModifiedLines( Long documentId)
    {
        List<Line> lines = LineDAO.getInstance().findByDocumentId(documentId);
        boolean hasModifiedLines = false;
        for(Line line : lines)
        {
            if (isModifiedField(line))
            {
                hasModifiedLines = true;
                break;
            }
        }
        modifiedByDocumentId.put(documentId, hasModifiedLines);
        return hasModifiedLines;
    }

    /**
     * Each position is rebuilt and populated from the database on its next getView.
     */
    public void clearWrapper()
    {
        wrappers = new HashMap<>();
    }


    public void setValidateFields(HashSet<StructureField> validateFields)
    {
    }

    /**
     * A null document does nothing. The item is removed from the adapter and the row cache before
     * the database work. Relation rows are matched on detail_document_id for this list structure
     * and deleted before the document itself. Success is marked only after both deletes, and
     * endTransaction in finally closes the transaction even if a delete throws.
     */
    protected void deleteSubDocument(Document document)
    {
        if (document != null) {
            GridDocumentAdapter.this.remove(document);
            clearWrapper();
            notifyDataSetChanged();
            //Clear db
            PictbaseDB.getInstance().beginTransaction();
            try {
                DocumentRelationDAO.getInstance().deleteByDocIds("detail_document_id", Collections.<Long>singletonList(document.getId()), listStructureId);
                DocumentDAO.getInstance().delete(document.getId());
                PictbaseDB.getInstance().transactionSuccessfull();
            } finally {
                PictbaseDB.getInstance().endTransaction();
            }
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
       super.notifyDataSetChanged();
    }

    /**
     * createRowView reads this value, and rows already cached are not rebuilt, so it needs to be
     * set before rows are first shown.
     */
    public void setFirstListStructureFieldId(Long firstListStructureFieldId) {
        this.firstListStructureFieldId = firstListStructureFieldId;
    }
}
