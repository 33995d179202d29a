/*
 * Loads a stored document's pages and lines, wraps each line in a field view bound to its
 * structure field, and keeps these views consistent while the user edits them. Loading runs in two
 * passes: the first builds pages, fields and the per-type lists; the second links conditions, list
 * items, relation items, formula parameters and dependent lists by matching structure field ids
 * and names across all loaded fields. A listener on each field then reacts to value changes by
 * clearing dependent fields, re-running conditions, refreshing the page flipper and recomputing
 * formulas. Saving writes every line, the document and any linked task in a single database
 * transaction.
 */
package elvotia.com.core.ui.document;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import elvotia.com.core.dao.ConditionDAO;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.dao.StructureRelationDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.model.Condition;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.Structure;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.model.StructureRelation;
import elvotia.com.core.model.Task;
import elvotia.com.core.ui.ActivityResultRequester;
import elvotia.com.core.ui.DocumentActivity;
import elvotia.com.core.ui.fieldview.FormulaFieldView;
import elvotia.com.core.ui.fieldview.ImageFieldView;
import elvotia.com.core.ui.fieldview.RelationFieldFieldView;
import elvotia.com.core.ui.fieldview.StructureFieldWrapper;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperFactory;
import elvotia.com.core.ui.fieldview.StructureFieldWrapperListener;
import elvotia.com.core.util.DateUtils;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.util.UTCDate;
import elvotia.com.core.ws.model.LocationModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Controls the life-cycle of the content of a document, and all the data that we
 * need to be able to display it correctly : pages, fields, conditions, formulas, etc.
 * This is the one class to really interact with when writing document-related
 * behaviors, which the companion class, DocumentActivity, is merely there to
 * interact with the Android life-cycle.
 */
public class DocumentController implements ImageFieldView.ImageFileNameGenerator
{

    private final Context context;

    private Document document;
    // it is important to note that this X pages actually correspond to the different effective pages of a document
    private final List<DocumentPage> pages;
    /**
     * Every loaded field across all pages, in page order then line order; the per-type lists below
     * hold the same DocumentField objects, not copies.
     */
    private final List<DocumentField> fields;
    /**
     * Fields of type FORMULA; each wrapper is cast to FormulaFieldView, so only such fields may be
     * added here.
     */
    private final List<DocumentField> formulaFields;
    /**
     * Image and signature fields, filled while loading and emptied by clearFields.
     */
    private final List<DocumentField> attachmentFields;
    /**
     * One condition per field whose structure field lists condition uuids, built in the second
     * loading pass.
     */
    private final List<DocumentConditionV3> conditions;
    /**
     * Fields of type LIST_ITEM; handleListItemFields fills them from the list item chosen in the
     * field they point to through their listId.
     */
    private List<DocumentField> listItemFields;
    /**
     * Fields of type RELATION; the keys of relationItemsByField are ids of these fields.
     */
    private final List<DocumentField> relationFields;
    /**
     * Maps a relation field's DocumentField id to the relation item fields whose relationId equals
     * that field's structure field id; each item field's wrapper must be a RelationFieldFieldView.
     */
    private final HashMap<Long,List<DocumentField>> relationItemsByField;
    /**
     * Number of pages reported by the DAO for the current document; loading fails when it is zero.
     */
    private int pagesCount;
    /**
     * When true, every wrapper is set read-only, location updates are ignored, and saving may keep
     * a DOWNLOADED status.
     */
    private boolean readOnly = false;
    /**
     * Wrapper of the last loaded field reporting itself as the primary view; its label names image
     * files and its value becomes the document key.
     */
    private StructureFieldWrapper primaryWrapper;
    /**
     * Set by location updates and by value changes in input fields, cleared only by
     * resetDocumentChangeFlag.
     */
    private boolean documentChanged;
    /**
     * Structure at the document's structure id and version; master relations are copied into it
     * during loading if it has none.
     */
    private Structure structure;
    /**
     * Optional; when null, refreshPageFlipper does nothing.
     */
    private MultipleFlipper<DocumentPage> pageFlipper;
    private PrimaryKeyListener primaryKeyListener;

    /**
     * Builds all lists empty and then loads immediately, so the DAOs must already be usable;
     * readOnly is assigned before loading because each wrapper reads it at creation.
     */
    public DocumentController(Context context, Document document, boolean readOnly) throws DAOException {
        this.context = context;
        this.document = document;
        pages = new ArrayList<>();
        fields = new ArrayList<>();
        formulaFields = new ArrayList<>();
        attachmentFields = new ArrayList<DocumentField>();
        conditions = new ArrayList<>();
        listItemFields = new ArrayList<>();
        relationFields = new ArrayList<>();
        relationItemsByField = new HashMap<>();
        this.readOnly = readOnly;
        loadPagesAndFields();
    }

    //***
    // PUBLIC CONFIGURATION
    //***

    public void setDocument(Document document) throws DAOException {
        // Replaces the document and reloads everything; clearFields discards previous pages,
        // fields and links first, so views from the old document are no longer tracked.
        this.document = document;
        loadPagesAndFields();
    }

    public void setPrimaryKeyListener(PrimaryKeyListener pkListener) {
        primaryKeyListener = pkListener;
    }

    public void setPageFlipper(MultipleFlipper<DocumentPage> pageFlipper) {
        this.pageFlipper = pageFlipper;
    }

    public List<DocumentPage> getPages() {
        return pages;
    }

    public Structure getStructure() {
        return structure;
    }

    /** Updates the document location and marks it as changed, unless read-only. */
    public void updateLocation(double latitude, double longitude) {
        if (readOnly) { return; }
        document.setLatitude(latitude);
        document.setLongitude(longitude);
        documentChanged = true;
    }

    //***
    // PUBLIC BEHAVIOR
    //***

    /** Part of the {@link elvotia.com.core.ui.fieldview.ImageFieldView.ImageFileNameGenerator} interface. */
    @Override
    public String generateImageFileName() {
        // Without a primary field a generic path is used; otherwise every character outside 0-9,
        // A-Z and a-z in the label becomes an underscore, so a label of "Site #4" gives "Site__4"
        // as the name base.
        return primaryWrapper != null ? IOUtils.generateImageFilename(primaryWrapper.getLabel().replaceAll("[^0-9A-Za-z]", "_")) : IOUtils.generateImagePath();
    }

    /**
     * Returns the wrapper of the first field whose requester id matches, or null when none does,
     * so a result is routed to at most one field.
     */
    public ActivityResultRequester findActivityResultRequester(long requesterId)
    {
        for (DocumentField f : fields) {
            if (f.getSfWrapper().getRequesterId() == requesterId) {
                return f.getSfWrapper();
            }
        }
        return null;
    }

    /**
     * Keys are field ids written as strings and values are the current wrapper values;
     * restoreState relies on the same fields being loaded again so the keys match.
     */
    public void saveState(Bundle outState) {
        for (DocumentField f : fields) {
            outState.putString(String.valueOf(f.getId()), f.getSfWrapper().getValue());
        }
    }

    /**
     * Only keys present with a non-null string overwrite a wrapper value; fields missing from the
     * bundle keep the value loaded from their line.
     */
    public void restoreState(Bundle savedInstanceState) {
        for (DocumentField f : fields) {
            String value = savedInstanceState.getString(String.valueOf(f.getId()));
            if (value != null) {
                f.getSfWrapper().setValue(value);
            }
        }
    }

    public boolean isDocumentChanged() {
        return documentChanged;
    }

    /**
     * Every write below happens inside one transaction; transactionSuccessfull is reached only
     * when no step throws, and endTransaction runs in every case through the finally block.
     */
    public void saveDocument(boolean asDraft) throws DAOException
    {
        boolean firstPictureExtracted = false;
        PictbaseDB.getInstance().beginTransaction();
        try {
            // update lines
            for (DocumentField f : fields) {
                // beforePersist runs before the line is written, giving each wrapper a chance to
                // push its state into the line first.
                f.getSfWrapper().beforePersist();
                // Only the first image field with a non-null line value is examined: the flag is
                // set even when the JSON is empty or fails to parse, so later image fields never
                // set the document image.
                if (f.getStructureField().isImageType() && !firstPictureExtracted && f.getLine().getValue() != null) {
                    try {
                        JSONArray json = new JSONArray(f.getLine().getValue());
                        if (json.length() > 0) {
                            // The line value is read as a JSON array, and the "filepath" of its
                            // first object becomes the document image path.
                            document.setImageFilePath(json.getJSONObject(0).getString("filepath"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    firstPictureExtracted = true;
                }
                // Lines are written one by one in field order; a failure here skips the document
                // and task updates and the transaction is not marked successful.
                LineDAO.getInstance().update(f.getLine());
            }

            /// update document
            // docstatus
            // emailed
            // trashed
            // local

            if (document.getStatus()==Document.DocumentStatusEnum.DOWNLOADED && !asDraft &&  readOnly) {
                // A downloaded document saved read-only and not as draft keeps the DOWNLOADED
                // status; every other case becomes DRAFT or SAVED according to asDraft.
                document.setStatus(Document.DocumentStatusEnum.DOWNLOADED);
            } else {
                document.setStatus(asDraft ? Document.DocumentStatusEnum.DRAFT : Document.DocumentStatusEnum.SAVED);
            }
            // Each save marks the document as local, not emailed and not trashed, whatever its
            // previous flags were.
            document.setEmailed(false);
            document.setTrashed(false);
            document.setLocal(true);
            // The update time is the current local time passed through localToSameUTC before being
            // wrapped in a UTCDate.
            document.setUpdatedAt(new UTCDate(DateUtils.localToSameUTC(System.currentTimeMillis())));
            DocumentDAO.getInstance().update(document);

            // update task
            if (document.isRelatedToTask()) {
                // A missing task is skipped silently; otherwise a draft save sets it to "active"
                // and a full save to "in_progress".
                Task task = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
                if (task != null) {
                    task.setStatus(asDraft ? "active" : "in_progress");
                    TaskDAO.getInstance().update(task);
                }
            }
            PictbaseDB.getInstance().transactionSuccessfull();
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }
    }

    //****
    // INTERNAL
    //****

    private void loadPagesAndFields() throws DAOException {
        // Clearing first lets this method run again from setDocument without duplicating pages or
        // fields.
        clearFields();

        // load document's structure
        structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());

        // load fields
        pagesCount = DocumentDAO.getInstance().getPagesCount(document.getId());
        // Holds the last built page after the loop, which the check below uses to detect a
        // document with no pages.
        DocumentPage documentPage=null;
        for (int pageIndex = 0; pageIndex < pagesCount; pageIndex++) {
            documentPage = new DocumentPage();
            // The last page never gets a skip-validation value from the DAO; only pages before it
            // do.
            if(pageIndex<pagesCount-1)
                documentPage.setSkipValidation(StructureFieldDAO.getInstance().skipValidation(structure,pageIndex));
            pages.add(documentPage);
            List<Line> lines = LineDAO.getInstance().findLinesOnPage(document.getId(), pageIndex);
            for (Line l : lines) {
                // find StructureField associated with current line
                StructureField sf = StructureFieldDAO.getInstance().findByPrimaryKey(l.getStructureFieldId());
                if (sf != null) {
                    // Auto-fill fields with an empty value receive the structure's prefill value,
                    // and that value is written to the database immediately, during loading.
                    if (sf.isAutoFill() && TextUtils.isEmpty(l.getValue())) {
                        l.setValue(sf.getPrefillValue());
                        LineDAO.getInstance().update(l);
                    }
                    StructureFieldWrapper wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(context, sf, null,
                            false, false, document, l);
                    // Lines whose structure field is missing, or for which the factory builds no
                    // wrapper, get no DocumentField and are absent from every list.
                    if (wrapper != null) {

                        if (wrapper.isPrimaryView()) {
                            primaryWrapper = wrapper;
                        }
                        // A field is read-only if either the whole controller or its structure
                        // field is, and the view is enabled or disabled to match.
                        wrapper.setReadOnly(readOnly || sf.isReadOnly());
                        wrapper.enableDisableView(wrapper.getView(),!wrapper.isReadonly());

                        DocumentField documentField = new DocumentField(l, wrapper);
                        documentField.setWrapperListener(createWrapperListener(documentField));
                        if (wrapper.getStructureField().isDependent()) {
                            // A field that names itself as its dependent field takes its root list
                            // directly from its own listId instead of from another field's value.
                            if (wrapper.getStructureField().getId().equals(wrapper.getStructureField().getDependentFieldId())) {
                                wrapper.setRootListId(wrapper.getStructureField().getListId());
                            }
                        }
                        fields.add(documentField);
                        // Types not listed here are kept only in fields and on their page.
                        switch (sf.getType()) {
                            // Image wrappers are cast to ImageFieldView and use this controller to
                            // name new image files.
                            case IMAGE:
                                ((ImageFieldView) wrapper).setImageFileNameGenerator(this);
                                attachmentFields.add(documentField);
                                break;
                            case SIGNATURE:
                                attachmentFields.add(documentField);
                                break;
                            case FORMULA:
                                formulaFields.add(documentField);
                                break;
                            case LIST_ITEM:
                                listItemFields.add(documentField);
                                break;
                            case RELATION:
                                relationFields.add(documentField);
                                break;
                        }
                        documentPage.addField(documentField);
                    }
                }
            }
            // A page with no loaded fields starts hidden; updatePageVisibility leaves such a page
            // as it is because its field loop never runs.
            documentPage.setHidden(documentPage.getFields().isEmpty());
        }

        // With a page count of zero the loop never runs and documentPage stays null, so the
        // document is rejected here.
        if (documentPage == null)
            throw new IllegalStateException("Unexpected case: document " + document.getUuid() + " has no page?");

        // add the master relations to the structure if it has none yet
        List<StructureRelation> relations = StructureRelationDAO.getInstance().findByStructure(document.getStructureId(), document.getStructureVersion());
        if (structure != null && structure.getMasterRelations().isEmpty()) {
            for (StructureRelation r : relations) {
                structure.addMasterRelation(r);
            }
        }

        // This second pass needs the complete field list, because conditions, relation items and
        // dependencies can refer to fields on later pages.
        for (DocumentField f : fields) {
            List<String> listCdtsUUIDs = f.getStructureField().getListCdtUuids();
            if (listCdtsUUIDs != null)
            {
                List<Condition> conditionList=new ArrayList<Condition>();
                for(String conditionUUID:listCdtsUUIDs)
                {
                    // Each uuid is looked up separately; a lookup that finds nothing adds null,
                    // and null conditions are skipped below when collecting parameters.
                    conditionList.add(ConditionDAO.getInstance().findFirstByField("uuid",conditionUUID));
                }
                DocumentConditionV3 cdt = new DocumentConditionV3(conditionList,new AtomicReference<DocumentField>(f));
                for(Condition condition:conditionList)
                {
                    if(condition!=null && condition.getFields()!=null)
                    {
                        for (String paramFieldName : condition.getFields()) {
                            // Parameters are matched by structure field name, and every field with
                            // that name is added, so a name repeated in several conditions adds
                            // the same field more than once.
                            for (DocumentField paramField : fields) {
                                if (paramField.getStructureField().getName().equals(paramFieldName)) {
                                    cdt.addParamField(new AtomicReference<DocumentField>(paramField));
                                }
                            }
                        }
                    }
                }
                conditions.add(cdt);
            }

            if (f.getStructureField().isListSingleType() || f.getStructureField().isListMultipleType())
            {
                handleListItemFields(f.getSfWrapper(), f.getLine().getValue());
            }

            // relationFields was completed in the first pass, so every relation field can be
            // matched here regardless of page order.
            if (f.getStructureField().isRelationItem()) {
                for (DocumentField relationField : relationFields) {
                    if (relationField.getStructureField().getId().equals(f.getStructureField().getRelationId())) {
                        // The first item for a relation field creates its list; later items are
                        // appended to it.
                        if (relationItemsByField.keySet().contains(relationField.getId())) {
                            relationItemsByField.get(relationField.getId()).add(f);
                        } else {
                            List<DocumentField> fTmp = new ArrayList<>(1);
                            fTmp.add(f);
                            relationItemsByField.put(relationField.getId(), fTmp);
                        }
                    }
                }
            }
        }

        // Relation item views are refreshed once after loading so they show data for their
        // relation field's current value.
        for (DocumentField f : relationFields) {
            List<DocumentField> itemFields = relationItemsByField.get(f.getId());
            if (itemFields != null) {
                for (DocumentField itemField : itemFields) {
                    RelationFieldFieldView rffView = (RelationFieldFieldView) itemField.getSfWrapper();
                    rffView.update(f.getStructureField().getId());
                }
            }
        }

        // Only add fields that need to be used to calculate formula
        for (DocumentField f : formulaFields) {
            FormulaFieldView ffv = (FormulaFieldView) f.getSfWrapper();

            // A formula naming required fields gets only fields with those names as parameters; a
            // formula naming none gets every loaded field, itself included.
            if (ffv.getRequiredFields().size() > 0) {

                for (DocumentField paramField : fields) {
                    if (ffv.getRequiredFields().contains(paramField.getStructureField().getName())) {
                        ffv.addParamField(new AtomicReference<DocumentField>(paramField));
                    }
                }

            } else {

                // add all fields to params if requiredfields is empty
                for (DocumentField paramField : fields) {
                    ffv.addParamField(new AtomicReference<DocumentField>(paramField));
                }
            }
        }

        for (DocumentField f : fields) {
            if (f.getStructureField().isDependent()) {
                for (DocumentField d : fields) {
                    if (f.getStructureField().getId().equals(d.getStructureField().getDependentFieldId())) {
                        try {
                            // A dependent field's line value decides the root list of each field
                            // that depends on it: for "12,34" the root list id is 34, and for "12"
                            // it is 12; a value that does not parse is logged and the root list
                            // stays unchanged.
                            if (f.getLine().getValue() != null && !TextUtils.isEmpty(f.getLine().getValue())) {
                                if (f.getLine().getValue().contains(",")) {
                                    d.getSfWrapper().setRootListId(Long.parseLong(f.getLine().getValue().split(",")[1]));
                                } else {
                                    d.getSfWrapper().setRootListId(Long.parseLong(f.getLine().getValue()));
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                }
            }
        }

        // All conditions run once after linking so visibility matches the loaded values, and
        // formulas are then recomputed from those values.
        executeConditions((Long)null);
        update();
    }

    /**
     * Empties every list and the relation map, forgets the primary wrapper and resets the page
     * count, but leaves structure and the change flag unchanged.
     */
    private void clearFields() {
        fields.clear();
        pages.clear();
        formulaFields.clear();
        attachmentFields.clear();
        listItemFields.clear();
        conditions.clear();
        relationFields.clear();
        relationItemsByField.clear();
        primaryWrapper = null;
        pagesCount = 0;
    }

    /**
     * A formula is recomputed if it names fieldName as required, or names no required fields and
     * sits on the same page as the change; a formula never recomputes for a change of its own
     * name. For example, a change on page 2 recomputes a formula with no required fields on page 2
     * but not one on page 1.
     */
    private void updateFormulasAfterChange(String fieldName,int pageNumber)
    {
        for(DocumentField f:formulaFields)
        {
            boolean requiredFieldNotDefined;
            FormulaFieldView ffv=(FormulaFieldView)f.getSfWrapper();
            requiredFieldNotDefined = ffv.getRequiredFields().isEmpty() && ffv.getStructureField().getPageNumber()==pageNumber;
            boolean isRequiredField= (!ffv.getRequiredFields().isEmpty() && ffv.getRequiredFields().contains(fieldName));
            if(!ffv.getStructureField().getName().equals(fieldName) && (isRequiredField || requiredFieldNotDefined))
            {
                ffv.updateValue();
            }
        }
    }

    /** For each FormulaField, update the value. */
    public void update() {
        // Recomputes every formula in load order; a formula that reads another formula sees the
        // other's value as it stands at that moment.
        for (DocumentField f : formulaFields) {
            FormulaFieldView ffv = (FormulaFieldView) f.getSfWrapper();
            ffv.updateValue();
        }
    }

    /**
     * Executes the conditions
     * @param fieldID (optional) if set, the conditions will be executed only if the id is found in a field param
     */
    private void executeConditions(Long fieldID) {
        // A null id runs every condition, as loading does; otherwise only conditions with a
        // parameter field whose structure field id matches are run.
        if(fieldID==null) {
            for (DocumentConditionV3 c : conditions) {
                c.exec();
            }
        }
        else
        {
            for(DocumentConditionV3 c:conditions) {
                for(DocumentField paramField:c.getParamFields())
                {
                    if(paramField.getStructureField().getId().equals(fieldID))
                    {
                        c.exec();
                        // The break stops the search after the first match, so a condition listing
                        // the same field several times still runs once.
                        break;
                    }
                }
            }
        }
        // Visibility is recomputed after every run, since conditions can show or hide field views.
        updatePageVisibility();
    }

    private void updatePageVisibility() {
        for(DocumentPage page:getPages()) {
            for (DocumentField f : page.getFields()) {
                // A page is shown as soon as one of its field views is VISIBLE; it stays hidden
                // only when none is.
                if (f.getSfWrapper().getView().getVisibility() == View.VISIBLE) {
                    page.setHidden(false);
                    break;
                }
                page.setHidden(true);
            }
        }
    }

    /**
     * Rebuilds the flipper from scratch with only the pages that are not hidden; context is cast
     * to DocumentActivity, so a flipper must only be set when the context is that activity.
     */
    private void refreshPageFlipper()
    {
        if(pageFlipper!=null)
        {
            pageFlipper.removeAll();
            for(DocumentPage page:getPages())
            {
                if(!page.isHidden()){
                    pageFlipper.add(page);
                }
            }
            ((DocumentActivity)context).updateNavigationButtonState();
        }
    }

    /**
     * The array has one slot per page, but only visible pages are written, packed from index 0;
     * with three pages and the second hidden, slots 0 and 1 hold the first and third page results
     * and slot 2 stays false.
     */
    public boolean[] getPageValidities() {
        int index=0;
        boolean[] results=new boolean[pages.size()];
        for (DocumentPage page : pages)
        {
            if(!page.isHidden())
            {
                results[index++]=page.isValid();
            }
        }
        return results;
    }

    /** Instantiates a listener aware of the {@link DocumentField} it is added to. */
    private StructureFieldWrapperListener createWrapperListener(final DocumentField f) {
        // The listener captures f so relation lookups use this field's id; every step below works
        // on the shared controller state.
        return new StructureFieldWrapperListener() {
            @Override
            public void onValueChanged(StructureFieldWrapper v, Object value)
            {
                // Only input fields mark the document changed; a primary input field also copies
                // its value into the document key and notifies the key listener.
                if (v.isInputField()) {
                    documentChanged = true;
                    if (v.isPrimaryView()) {
                        document.setKeyFieldValue(v.getValue());
                        if (primaryKeyListener != null) {
                            primaryKeyListener.onKeyChanged(value);
                        }
                    }
                }
                StructureField structureField = v.getStructureField();
                if (structureField.isDependent()) {
                    // Each field that names the changed field as its dependent field is reset and
                    // its own dependents are cleared recursively before its new root list is
                    // chosen.
                    for (DocumentField d : fields) {
                        if (d.getSfWrapper().getStructureField().getDependentFieldId() != null) {
                            if (d.getSfWrapper().getStructureField().getDependentFieldId().equals(structureField.getId())) {
                                // The root list is first set to -1, so it stays -1 when the new
                                // value is null and becomes null when the value is an empty
                                // string.
                                d.getSfWrapper().setRootListId(-1l);
                                d.getSfWrapper().setValue(null);
                                d.getLine().setValue(null);
                                handleListItemFields(d.getSfWrapper(), null);
                                clearDependentFields(d.getSfWrapper());
                                if(value != null)
                                {
                                    String listItemValue = value.toString();
                                    if (TextUtils.isEmpty(listItemValue)) {
                                        d.getSfWrapper().setRootListId(null);
                                    } else if (listItemValue.contains(",")) {
                                        // A value such as "12,34" uses the part after the comma as
                                        // the root list id, here 34; a value without a comma is
                                        // parsed whole.
                                        d.getSfWrapper().setRootListId(Long.parseLong(listItemValue.split(",")[1]));
                                    } else {
                                        d.getSfWrapper().setRootListId(Long.parseLong(listItemValue));
                                    }
                                }

                                // Conditions that read the dependent field are re-run and the
                                // flipper rebuilt, as clearing it may change which pages show.
                                if (d.getStructureField().isConditional()) {
                                    executeConditions(d.getStructureField().getId());
                                    refreshPageFlipper();
                                }
                            }
                        }
                    }
                }

                // executes handle list item fields when the wrapper is changed
                if (structureField.isListSingleType() || structureField.isListMultipleType()) {
                    // List item fields pointing at this field take the caption of the selected
                    // item at their own list level.
                    handleListItemFields(v, value);
                }

                if (structureField.isRelationship()) {
                    // Item fields are refreshed for the new relation value, and conditional item
                    // fields re-run their conditions.
                    List<DocumentField> itemFields = relationItemsByField.get(f.getId());
                    if (itemFields != null) {
                        for (DocumentField itemField : itemFields) {
                            RelationFieldFieldView rffView = (RelationFieldFieldView) itemField.getSfWrapper();
                            rffView.update(f.getStructureField().getId());
                            if (itemField.getStructureField().isConditional()) {
                                executeConditions(itemField.getStructureField().getId());
                                refreshPageFlipper();
                            }
                        }
                    }
                }

                if (structureField.isConditional()) {
                    executeConditions(structureField.getId());
                    refreshPageFlipper();
                }
                // Runs after conditions and list updates so formulas read the values those steps
                // have just set.
                updateFormulasAfterChange(structureField.getName(),structureField.getPageNumber());
            }
        };
    }

    /**
     * Public form of the refresh done on relation changes, without re-running conditions.
     */
    public void updateRelationItem(DocumentField f) {
        List<DocumentField> itemFields = relationItemsByField.get(f.getId());
        if (itemFields != null) {
            for (DocumentField itemField : itemFields) {
                RelationFieldFieldView rffView = (RelationFieldFieldView) itemField.getSfWrapper();
                rffView.update(f.getStructureField().getId());
            }
        }
    }

    /**
     * Sets both the view and the line for every field with this name; value must not be null
     * because its toString is stored in the line.
     */
    public void setFieldValue(String fieldName, Object value) {
        for (DocumentField f : fields) {
            if (f.getStructureField().getName().equals(fieldName)) {
                f.getSfWrapper().setValue(value);
                f.getLine().setValue(value.toString());
            }
        }
    }

    /**
     * Same as the name-based form but matches on structure field id.
     */
    public void setFieldValue(Long fieldId, Object value) {
        for (DocumentField f : fields) {
            if (f.getStructureField().getId().equals(fieldId)) {
                f.getSfWrapper().setValue(value);
                f.getLine().setValue(value.toString());
            }
        }
    }

    /**
     * Updates each list item field whose listId equals the source field's structure field id; the
     * source value gives the item id as its part before the comma, so "12,34" selects item 12.
     */
    private void handleListItemFields(StructureFieldWrapper wrapper, Object value) {
        Timber.d("handleDisplayListItemFields field : " + wrapper.getStructureField().getName());

        for (DocumentField f : listItemFields) {
            if (f.getStructureField().getListId().equals(wrapper.getStructureField().getId())) {
                Long listItemId = -1L;
                // A null value clears the list item field, while an empty string clears it through
                // the -1 branch below.
                if (value == null) {
                    f.getSfWrapper().setValue(null);
                } else {

                    String listItemValue = value.toString();
                    if (TextUtils.isEmpty(listItemValue)) {
                        listItemId = -1l;
                    } else if (listItemValue.contains(",")) {
                        listItemId = Long.parseLong(listItemValue.split(",")[0]);
                    } else {
                        listItemId = Long.parseLong(listItemValue);
                    }

                    if (listItemId != -1l) {
                        ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(listItemId);
                        // An item deeper than the field's level is replaced by its ancestor at
                        // that level: an item at level 3 for a field at level 1 reads its level 2
                        // parent and then that parent's parent.
                        if (listItem != null && listItem.getLevel() > f.getStructureField().getListLevel().intValue()) {


                            ListItem parentList = ListItemDAO.getInstance().findByPrimaryKey(listItem.getParentId());

                            if (parentList != null) {

                                while (parentList.getLevel() != f.getStructureField().getListLevel().intValue()) {
                                    parentList = ListItemDAO.getInstance().findByPrimaryKey(parentList.getParentId());
                                }
                            }
                            if (parentList != null && parentList.getLevel() == f.getStructureField().getListLevel().intValue()) {
                                String name = parentList.getCaption();
                                f.getSfWrapper().setValue(name);
                            }
                        } else if (listItem != null && listItem.getLevel() == f.getStructureField().getListLevel().intValue()) {
                            String name = listItem.getCaption();
                            f.getSfWrapper().setValue(name);
                        }
                    } else {
                        f.getSfWrapper().setValue(null);
                    }
                }
                // Conditional list item fields re-run their conditions and the flipper is rebuilt
                // after each update.
                if (f.getStructureField().isConditional()) {
                    executeConditions(f.getStructureField().getId());
                    refreshPageFlipper();
                }
            }
        }
    }

    /**
     * Acts only when w itself depends on another field; each field depending on w is cleared in
     * value, line and root list, and the walk then continues down to that field's own dependents.
     */
    private void clearDependentFields(StructureFieldWrapper w) {
        if (w.getStructureField().getDependentFieldId() != null) {
            for (DocumentField d : fields) {
                if (d.getStructureField().getDependentFieldId() != null) {
                    if (d.getStructureField().getDependentFieldId().equals(w.getStructureField().getId())) {
                        d.getSfWrapper().setValue(null);
                        d.getLine().setValue(null);
                        d.getSfWrapper().setRootListId(-1l);
                        handleListItemFields(d.getSfWrapper(), null);
                        if (d.getStructureField().isConditional()) {
                            executeConditions(d.getStructureField().getId());
                            refreshPageFlipper();
                        }
                        clearDependentFields(d.getSfWrapper());
                    }
                }
            }
        }
    }

    public void resetDocumentChangeFlag(){
        documentChanged=false;
    }

    /**
     * Fills fields from a scanned model: the target's start time field gets the current time in
     * milliseconds, and other fields take their submission value when the submission has one.
     */
    public void populateFields(NFCModel model) {
        String startTimeName=model.getTarget()==null || TextUtils.isEmpty(model.getTarget().getStartTimeField())?null:model.getTarget().getStartTimeField();
        Map<String, String> items=mapSubmissionItems(model);
        for(DocumentField f:fields) {
            if (f.getStructureField().getName().equals(startTimeName)) {
                Calendar calendar = Calendar.getInstance();
                f.getSfWrapper().setValue(String.valueOf(calendar.getTimeInMillis()));
            } else if(items != null && items.containsKey(f.getStructureField().getName())) {
                if (f.getStructureField().isListMultipleType()
                        && model.getMultiValueFields().containsKey(f.getStructureField().getName())) {

                    String multiValueAction = (String) model.getMultiValueFields().get(f.getStructureField().getName());

                    // With "append", existing ids and new ids are merged without repeats in their
                    // original order, so an existing "1,2" and a new "2,3" give "1,2,3"; an empty
                    // field simply takes the new value.
                    if (multiValueAction.equals("append")) {

                        // append new values to existing ones
                        String existingIds = f.getSfWrapper().getValue();

                        if (!TextUtils.isEmpty(existingIds)) {

                            List<String> mergedIds = new ArrayList<>();
                            mergedIds.addAll(Arrays.asList(existingIds.split(",")));

                            List<String> newIds = Arrays.asList(items.get(f.getStructureField().getName()).split(","));
                            for (int i = 0, l = newIds.size(); i < l; ++i) {
                                String newId = newIds.get(i);
                                if (!mergedIds.contains(newId)) {
                                    mergedIds.add(newId);
                                }
                            }

                            f.getSfWrapper().setValue(TextUtils.join(",", mergedIds));
                        } else {
                            f.getSfWrapper().setValue(items.get(f.getStructureField().getName()));
                        }
                    } else {

                        // overwrite previous value
                        f.getSfWrapper().setValue(null);
                        f.getSfWrapper().setValue(items.get(f.getStructureField().getName()));
                    }
                } else {

                    f.getSfWrapper().setValue(items.get(f.getStructureField().getName()));
                }
            }
        }
    }

    /**
     * Converts submission items into strings using the fields of the highest stored version of the
     * submission's structure; returns null when the model, submission or items are missing.
     */
    private Map<String, String> mapSubmissionItems(NFCModel data) {
        if (data != null && data.getSubmission()!=null && data.getSubmission().getItems()!=null)
        {
            Map<String, Object> jsonItems=data.getSubmission().getItems();
            Map<String, String> items = new HashMap<>();
            List<StructureField> structureFields;
            int version=StructureDAO.getInstance().getMaxVersion(data.getSubmission().getStructureId());
            structureFields=StructureFieldDAO.getInstance().findAllByStructureId(data.getSubmission().getStructureId(),version);

            for (StructureField field : structureFields) {
                // Items without a matching field, with a null value, or with a type not listed
                // below are left out.
                if (jsonItems.containsKey(field.getName()) && jsonItems.get(field.getName()) != null) {
                    switch (field.getType()) {
                        case STRING:
                        case EMAIL:
                            items.put(field.getName(), jsonItems.get(field.getName()).toString());
                            break;
                        case NUMBER:
                            if (field.getFormatMask().equals("0.00")) {
                                // A "percent" mask multiplies by 100, so 0.25 becomes "25.000";
                                // any mask other than "0.00" and "percent" keeps the integer part,
                                // so 12.7 becomes "12".
                                items.put(field.getName(), jsonItems.get(field.getName()).toString());
                            } else if (field.getFormatMask().equals("percent")) {
                                BigDecimal b = BigDecimal.valueOf(Double.parseDouble(jsonItems.get(field.getName()).toString()));
                                b=b.multiply(BigDecimal.valueOf(100.0));
                                items.put(field.getName(), b.toString());
                            } else {
                                Integer i = Double.valueOf(jsonItems.get(field.getName()).toString()).intValue();
                                items.put(field.getName(), i.toString());
                            }
                            break;
                        case DATE:
                            Long timestamp=Long.parseLong(jsonItems.get(field.getName()).toString());
                            // The parsed number is multiplied by 1,000,000, so 5 becomes
                            // "5000000".
                            timestamp=timestamp* 1000L * 1000L;
                            items.put(field.getName(), timestamp.toString());
                            break;
                        case DURATION:
                            items.put(field.getName(), jsonItems.get(field.getName()).toString());
                            break;
                        case BOOLEAN:
                            Boolean booleanValue=(Boolean)jsonItems.get(field.getName());
                            // Booleans become "1" or "0"; the item must be a Boolean object.
                            items.put(field.getName(),booleanValue?"1":"0");
                            break;
                        case LOCATION:
                            // The item must already be a LocationModel; its JSON text is stored,
                            // and a JSON error leaves the item out.
                            LocationModel locationModel=(LocationModel)jsonItems.get(field.getName());
                            if(locationModel!=null) {
                                try {
                                    items.put(field.getName(), locationModel.getJson().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case LIST:
                            List<String> listItemValue=(List<String>)jsonItems.get(field.getName());
                            // List values are joined with commas, the same form read back by the
                            // list handling methods.
                            items.put(field.getName(), TextUtils.join(",",listItemValue));
                            break;
                    }
                }
            }

            return items;
        }
        return null;
    }
}
