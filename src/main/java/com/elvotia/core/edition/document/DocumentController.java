/*
 * Runs one editing session of a stored form document. loadDocument reads the structure, pages and
 * lines through the DAOs and wraps each line in a field wrapper. It sorts the fields into pages
 * and into formula, list and relation groups, then wires formula parameters, dependent list roots,
 * access-right conditions and trigger conditions. Each wrapper's listener calls
 * onFieldValueChanged, which persists the line and the status, cascades to dependent, list,
 * relation and formula fields, and re-runs conditions. save writes every line and the document in
 * one database transaction. Every other method reads the field lists built by the last
 * loadDocument, and setDocument rebuilds them.
 */
package com.elvotia.core.edition.document;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.elvotia.air.api.models.DAATrigger;
import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.data.model.StructureRelation;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.conditions.AccessRightsUpdater;
import com.elvotia.core.edition.conditions.FieldAccessRights;
import com.elvotia.core.edition.conditions.TriggerConditionsUpdater;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;
import com.elvotia.core.edition.fields.complex.relation.RelationFieldFieldView;
import com.elvotia.core.edition.fields.dependant.FormulaFieldView;
import com.elvotia.core.edition.fields.image.ImageFieldView;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.UTCDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

/**
 * Implements the image file name generator so that each image field created during loading gets
 * its file paths from IOUtils.
 */
public class DocumentController implements ImageFieldView.ImageFileNameGenerator {
    /**
     * Holds pages in page-index order, so an index into this list is a page number.
     */
    private final List<DocumentPage> pages;
    /**
     * Holds every wrapped field from every page, in load order; most lookups by name or id scan
     * this list.
     */
    private final List<DocumentField> fields;
    private final List<DocumentField> formulaFields;
    private final List<DocumentField> relationFields;
    /**
     * Maps the DocumentField id of a relation field to the item fields whose relation id points at
     * that field's structure field.
     */
    private final HashMap<Long, List<DocumentField>> relationItemsByField;
    private final Context context;
    /**
     * Replaced by setDocument, which then reloads all derived state.
     */
    private Document document;
    private Structure structure;
    /**
     * Taken from the structure during loading; stays null when the structure has no triggers or
     * could not be found, which turns off trigger re-runs in applyConditions.
     */
    private List<DAATrigger> triggers;
    private int pageCount;
    private TriggerVisibilityListener triggerListener;
    /**
     * When set, applyAccessRights rebuilds it so that it holds only the pages that are not hidden.
     */
    private MultipleFlipper<DocumentPage> pageFlipper;
    private boolean readOnly;
    private boolean editable;
    /**
     * Set by non-formula changes in onFieldValueChanged and cleared only by
     * resetDocumentChangeFlag.
     */
    private boolean documentChanged;

    /**
     * Holds the LIST_ITEM fields; updateListValue fills their captions from the list field they
     * point at.
     */
    private List<DocumentField> listFields;
    private AccessRightsUpdater accessRightsUpdater = KoinJavaComponent.get(AccessRightsUpdater.class);
    private TriggerConditionsUpdater triggerConditionsUpdater = KoinJavaComponent.get(TriggerConditionsUpdater.class);

    /**
     * Used to check if the status changed from the initial one
     */
    private Document.DocumentStatusEnum initialStatus;

    /**
     * Loads the document at once, so every field list is filled before the caller can set a page
     * flipper or a trigger listener. The context must be a DocumentActivity whenever
     * applyAccessRights runs, because it is cast to one there.
     */
    DocumentController(Context context, Document document, boolean isReadOnly, boolean isEditable, Document.DocumentStatusEnum initialStatus) {
        this.context = context;
        this.pages = new ArrayList<>();
        this.fields = new ArrayList<>();
        this.formulaFields = new ArrayList<>();
        this.listFields = new ArrayList<>();
        this.relationFields = new ArrayList<>();
        this.relationItemsByField = new HashMap<>();
        this.readOnly = isReadOnly;
        this.editable = isEditable;
        this.initialStatus = initialStatus;
        this.document = document;
        loadDocument();
    }

    /**
     * Pushes one field's computed visibility, editability and requirement into its wrapper, then
     * recomputes which pages are hidden and refreshes the flipper and navigation buttons.
     */
    private void applyAccessRights(FieldAccessRights accessRights, DocumentField field) {
        StructureFieldWrapper wrapper = field.getSfWrapper();
        wrapper.setAccessRightsConditioned(accessRights.getVisible(), accessRights.getEditable(), accessRights.getRequired());
        // A read-only controller, or one that is not editable, forces the field to read-only
        // whatever the access rights allow.
        wrapper.setForceReadOnly(readOnly || !editable);

        if (!accessRights.getVisible()) {
            wrapper.hide();
        } else { // make sure that any changes done to the way the field is displayed is done
            wrapper.enableDisableView(wrapper.getView(), wrapper.isEditable());
            field.getSfWrapper().display(null);
        }


        // A page is shown as soon as any one of its field views is VISIBLE. The inner loop marks
        // the page hidden for each invisible field until a visible one resets the flag and stops
        // the loop. For example, fields [gone, visible] give hidden=true and then hidden=false. A
        // page with no fields keeps its previous flag.
        for (DocumentPage page : getPages()) {
            for (DocumentField pageField : page.getFields()) {
                if (pageField.getSfWrapper().getView().getVisibility() == View.VISIBLE) {
                    page.setHidden(false);
                    break;
                }
                page.setHidden(true);
            }
        }
        // Rebuilds the flipper from scratch so that pages that became visible or hidden are added
        // or dropped in page order.
        if (pageFlipper != null) {
            pageFlipper.removeAll();
            for (DocumentPage page : getPages()) {
                if (!page.isHidden())
                    pageFlipper.add(page);
            }
        }

        ((DocumentActivity) context).updateNavigationButtonState();
    }

    /**
     * Recursively clears every field whose dependentFieldId equals this wrapper's field id, then
     * clears those fields' own dependents in turn. Nothing happens when the wrapper's own
     * dependentFieldId is null.
     */
    private void clearDependentFields(StructureFieldWrapper wrapper) {
        // clear the dependent fields
        if (wrapper.getStructureField().getDependentFieldId() != null) {
            for (DocumentField df : fields) {
                if (df.getStructureField().getDependentFieldId() != null &&
                        df.getStructureField().getDependentFieldId().equals(wrapper.getStructureField().getId()) &&
                        !df.getStructureField().getId().equals(wrapper.getStructureField().getId())) {

                    // Resets the wrapper, the stored line and the root list to -1, then clears any
                    // list captions that were derived from the cleared field.
                    df.getSfWrapper().setValue(null);
                    df.getLine().setValue(null);
                    df.getSfWrapper().setRootListId(-1L);
                    updateListValue(df.getSfWrapper(), null);
                    // The cleared value can change visibility rules, so that field's conditions
                    // run again.
                    if (df.getStructureField().isConditional()) {
                        applyConditions(df.getStructureField().getId());
                    }
                    // The id inequality check above keeps a self-dependent field from recursing
                    // into itself.
                    clearDependentFields(df.getSfWrapper());
                }
            }
        }
    }


    /**
     * Updates the caption of every list field whose listId equals the changed field's structure
     * field id, taking the list item at that list field's level. A value such as "42,17" uses its
     * first part (42). A non-numeric value makes Long.parseLong throw.
     */
    private void updateListValue(StructureFieldWrapper wrapper, Object value) {
        for (DocumentField df : listFields) {
            //if the field is a list
            if (df.getStructureField().getListId() != null
                    && df.getStructureField().getListId().equals(wrapper.getStructureField().getId())) {

                Long value_id = -1L;
                if (value != null) {
                    String tmpValue = value.toString();
                    if (!TextUtils.isEmpty(tmpValue)) {
                        if (tmpValue.contains(",")) {
                            value_id = Long.parseLong(tmpValue.split(",")[0]);
                        } else {
                            value_id = Long.parseLong(tmpValue);
                        }
                    }
                    // A value of -1, an empty value or a null value clears the caption.
                    if (value_id.longValue() != -1L) {
                        ListItem li = ListItemDAO.getInstance().findByPrimaryKey(value_id);
                        // When the chosen item is deeper than the field's level, the loop walks up
                        // the parents until the levels match. For example, a level-3 item shown in
                        // a level-1 field goes to its level-2 parent, then to that parent's
                        // level-1 parent, whose caption is used.
                        if (li != null && li.getLevel() > df.getStructureField().getListLevel()) {

                            ListItem correspondingLi = ListItemDAO.getInstance().findByPrimaryKey(li.getParentId());
                            if (correspondingLi != null) {
                                while (correspondingLi.getLevel() != df.getStructureField().getListLevel()) {
                                    correspondingLi = ListItemDAO.getInstance().findByPrimaryKey(correspondingLi.getParentId());
                                }
                            }
                            if (correspondingLi != null) {
                                if (correspondingLi.getLevel() == df.getStructureField().getListLevel()) {
                                    df.getSfWrapper().setValue(correspondingLi.getCaption());
                                }
                            }

                        } else if (li != null && li.getLevel() == df.getStructureField().getListLevel()) {
                            df.getSfWrapper().setValue(li.getCaption());
                        }
                    } else {
                        df.getSfWrapper().setValue(null);
                    }
                } else {
                    df.getSfWrapper().setValue(null);
                }

                // Conditions of the list field run again because its displayed value may have
                // changed.
                if (df.getStructureField().isConditional())
                    applyConditions(df.getStructureField().getId());
            }
        }
    }

    /**
     * Resets all derived state first so that setDocument can call this again on a new document
     * without keeping stale fields.
     */
    private void loadDocument() {
        fields.clear();
        pages.clear();
        formulaFields.clear();
        listFields.clear();
        relationFields.clear();
        relationItemsByField.clear();
        pageCount = 0;

        // The structure is looked up by id and version and may be null; the later steps that use
        // it check for that.
        structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());

        pageCount = DocumentDAO.getInstance().getPagesCount(document.getId());

        DocumentPage page = null;
        //iterate over pages
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            page = new DocumentPage();

            // Only pages before the last one get a skip-validation flag from the structure.
            if (pageIndex < pageCount - 1) {
                page.setSkipValidation(StructureFieldDAO.getInstance().skipValidation(structure, pageIndex));
            }

            pages.add(page);
            List<Line> lines = LineDAO.getInstance().findLinesOnPage(document.getId(), pageIndex);
            //iterate over lines to create a StructureFieldWrapper for each of them
            for (Line line : lines) {
                StructureField sField = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());

                // Lines whose structure field is not found are skipped and get no field.
                if (sField == null) {
                    continue;
                }
                //If the StructureField is prefillable and the submission is empty and there is no value for this line
                if (sField.isAutoFill() && document.isEmpty() && TextUtils.isEmpty(line.getValue())) {
                    line.setValue(sField.getPrefillValue());
                    LineDAO.getInstance().update(line);
                }

                // The factory may return null; such lines are left out of every list and page.
                StructureFieldWrapper wrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(context,
                        sField, null, false, false, document, line);

                if (wrapper != null) {
                    DocumentField field = new DocumentField(line, wrapper);
                    // Every change a wrapper reports is routed into onFieldValueChanged together
                    // with its DocumentField.
                    field.setWrapperListener((fieldWrapper, value) -> onFieldValueChanged(field, fieldWrapper, value));
                    // A field that depends on itself starts with its own list as the root list.
                    if (wrapper.getStructureField().isDependent() && wrapper.getStructureField().getId().equals(wrapper.getStructureField().getDependentFieldId())) {
                        wrapper.setRootListId(wrapper.getStructureField().getListId());
                    }

                    fields.add(field);

                    // dispatch on the field type
                    switch (sField.getType()) {
                        case FORMULA: // formula field
                            formulaFields.add(field);
                            break;
                        case IMAGE: // image field
                            ImageFieldView generator = (ImageFieldView) wrapper;
                            generator.setImageFileNameGenerator(this);
                            break;
                        case LIST_ITEM: // list field
                            listFields.add(field);
                            break;
                        case RELATION: // relationship field
                            relationFields.add(field);
                            break;
                        default:
                            break;
                    }

                    page.addField(field);
                }
            }
            // A page with no fields starts hidden.
            page.setHidden(page.getFields().isEmpty());
        }
        // page is still null only when the page count is zero or less. The method then stops, so
        // no relations, conditions, formulas, status reset or title update run.
        if (page == null) {
            Toast.makeText(context, context.getString(R.string.submission_is_empty), Toast.LENGTH_LONG).show();
            Timber.e("SHOULD NOT HAPPEN: no data in submission %s", document.getUuid());
            return;
        }

        List<StructureRelation> relations = StructureRelationDAO.getInstance()
                .findByStructure(document.getStructureId(), document.getStructureVersion());

        // Relations from the DAO are added only when the structure has no master relations yet.
        if (structure != null && structure.getMasterRelations().isEmpty()) {
            for (StructureRelation relation : relations) {
                structure.addMasterRelation(relation);
            }
        }

        for (DocumentField f : fields) {


            // Every field's permission rules are registered against the full field list before any
            // of them run.
            accessRightsUpdater.addFieldPermissions(fields, f, document);

            // Fills the captions of list fields from the values their source list fields already
            // hold.
            if (f.getStructureField().isListSingleType() || f.getStructureField().isListMultipleType()) {
                updateListValue(f.getSfWrapper(), f.getLine().getValue());
            }

            // Groups each relation item under the relation fields whose structure field id matches
            // the item's relation id. The local list named fields shadows the member field inside
            // this block.
            if (f.getStructureField().isRelationItem()) {
                for (DocumentField relationField : relationFields) {
                    if (relationField.getStructureField().getId().equals(f.getStructureField().getRelationId())) {
                        if (relationItemsByField.keySet().contains(relationField.getId())) {
                            relationItemsByField.get(relationField.getId()).add(f);
                        } else {
                            ArrayList<DocumentField> fields = new ArrayList<>(1);
                            fields.add(f);
                            relationItemsByField.put(relationField.getId(), fields);
                        }
                    }
                }
            }
        }

        // Gives each item field an initial refresh from its relation field.
        for (DocumentField relationField : relationFields) {
            List<DocumentField> itemFields = relationItemsByField.get(relationField.getId());
            if (itemFields != null) {
                for (DocumentField itemField : itemFields) {
                    ((RelationFieldFieldView) itemField.getSfWrapper()).update(relationField.getStructureField().getId());
                }
            }
        }

        // A formula with named required fields gets only those fields as parameters. A formula
        // with no required fields gets every field, including itself, keyed by field name.
        for (DocumentField formulaField : formulaFields) {
            FormulaFieldView wrapper = (FormulaFieldView) formulaField.getSfWrapper();
            if (!wrapper.getRequiredFields().isEmpty()) {
                for (DocumentField field : fields) {
                    if (wrapper.getRequiredFields().contains(field.getStructureField().getName())) {
                        wrapper.addParamField(new AtomicReference<>(field), field.getStructureField().getName());
                    }
                }
            } else {
                for (DocumentField field : fields) {
                    String fieldName = field.getStructureField().getName();
                    wrapper.addParamField(new AtomicReference<>(field), fieldName);
                }
            }
        }

        // Sets the root list of each field that depends on a dependent field from that field's
        // stored value. Here a value such as "5,12" uses its second part (12), unlike
        // updateListValue. Non-numeric values are printed and skipped.
        for (DocumentField df : fields) {
            if (df.getStructureField().isDependent()) {
                for (DocumentField pf : fields) {
                    if (df.getStructureField().getId().equals(pf.getStructureField().getDependentFieldId())) {
                        try {
                            if (df.getLine().getValue() != null && !TextUtils.isEmpty(df.getLine().getValue())) {
                                if (df.getLine().getValue().contains(",")) {
                                    pf.getSfWrapper().setRootListId(Long.parseLong(df.getLine().getValue().split(",")[1]));
                                } else {
                                    pf.getSfWrapper().setRootListId(Long.parseLong(df.getLine().getValue()));
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Trigger permissions are registered and run only when the structure was found.
        if (structure != null) {
            triggers = structure.getTriggers();
            if (triggers != null) {
                for (DAATrigger trigger : triggers) {
                    triggerConditionsUpdater.addTriggerPermission(fields, trigger, document);
                }
            }
            // When called from the constructor, no trigger listener can be set yet, so
            // notifyTriggerVisibility drops these results at that point.
            triggerConditionsUpdater.runConditions((changedCondition) -> {
                notifyTriggerVisibility(changedCondition);
                return Unit.INSTANCE;
            });
        }

        // Runs every access-right condition once, and each result goes through applyAccessRights.
        accessRightsUpdater.runConditions((accessRight, field) -> {
            applyAccessRights(accessRight, field);
            return Unit.INSTANCE;
        });

        // recompute the formulas once all fields are loaded
        update();
        // Puts the in-memory status back to the value given at construction, undoing any status
        // change made through onFieldValueChanged while loading.
        document.setStatus(initialStatus);
        updateTitle();
    }

    /**
     * Re-runs the access rights that depend on the changed field, then all trigger conditions.
     * Triggers are skipped when the structure provided none.
     */
    private void applyConditions(Long changedFieldId) {
        accessRightsUpdater.runCondition(changedFieldId, (accessRight, field) -> {
            applyAccessRights(accessRight, field);
            return Unit.INSTANCE;
        });
        if (triggers != null) {
            triggerConditionsUpdater.runConditions((changedCondition) -> {
                notifyTriggerVisibility(changedCondition);
                return Unit.INSTANCE;
            });

        }

    }

    /**
     * Rebuilds the document's representation and title from its current values and shows the title
     * only when the context is a DocumentActivity.
     */
    private void updateTitle() {
        document.fillRepresentationAndTitle(context);
        if (context instanceof DocumentActivity) {
            ((DocumentActivity) context).setTitle(document.getTitle());
        }
    }

    /**
     * Collects the names whose condition result is explicitly false. For example, {a:false,
     * b:true, c:null} gives {a}. Nothing is reported when no listener is set.
     */
    private void notifyTriggerVisibility(Map<String, Boolean> map) {
        Set<String> fieldsToHighlight = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            if (entry.getValue() != null && !entry.getValue()) {
                fieldsToHighlight.add(entry.getKey());
            }
        }
        if (triggerListener != null) {
            triggerListener.onTriggerVisibilityUpdated(fieldsToHighlight);
        }
    }

    @Override
    public String generateImageFileName() {
        return IOUtils.generateImagePath();
    }

    /**
     * Returns the label of the first formula field still calculating, or null when none is, so
     * callers can wait before leaving.
     */
    public String getCalculationOngoingField() {
        for (DocumentField field : fields) {
            StructureFieldWrapper wrapper = field.getSfWrapper();
            if (wrapper instanceof FormulaFieldView) {
                if (((FormulaFieldView) wrapper).isCalculationOngoing()) {
                    return wrapper.getStructureField().getLabelText();
                }
            }
        }
        return null;
    }

    /**
     * Gives one entry per page in page order; a hidden page counts as valid whatever its fields
     * hold.
     */
    public boolean[] getPageValidities() {
        boolean[] pageValidities = new boolean[pages.size()];
        int index = 0;
        for (DocumentPage page : pages) {
            pageValidities[index++] = page.isValid() || page.isHidden();
        }
        return pageValidities;
    }

    /**
     * True once a field other than a formula changed since the last resetDocumentChangeFlag.
     */
    public boolean isDocumentChanged() {
        return documentChanged;
    }

    public void resetDocumentChangeFlag() {
        documentChanged = false;
    }

    public List<DocumentPage> getPages() {
        return pages;
    }

    public Structure getStructure() {
        return structure;
    }

    /**
     * Returns the first wrapper whose requester id matches, or null, so an activity result can be
     * sent to the field that asked for it.
     */
    ActivityResultRequester getRequester(long requesterId) {
        for (DocumentField field : fields) {
            if (field.getSfWrapper().getRequesterId() == requesterId) {
                return field.getSfWrapper();
            }
        }
        return null;
    }

    /**
     * Central change handler. It updates ownership and persistence, resets and re-roots dependent
     * fields, refreshes list captions, relation items and formulas, and finally re-runs this
     * field's conditions.
     */
    public void onFieldValueChanged(DocumentField documentField, StructureFieldWrapper wrapper, Object value) {
        // For a user-type field, the document is marked as assigned to the current user when the
        // value equals the connected local user's id as a string.
        if (wrapper.getStructureField().isUserType()) {
            boolean isOwner = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser())
                    .getElvotiaId().toString().equals(value);
            document.setAssignedToMe(isOwner);
        }

        // Formula results never change the status, the stored line, the change flag or the title.
        if (!(wrapper instanceof FormulaFieldView)) {
            Document.DocumentStatusEnum status = document.getStatus();

            // An EMPTY or DRAFT document becomes DRAFT and any other status becomes SAVED. For
            // example, an edited DOWNLOADED document becomes SAVED.
            if (status.equals(Document.DocumentStatusEnum.EMPTY) || status.equals(Document.DocumentStatusEnum.DRAFT)) {
                status = Document.DocumentStatusEnum.DRAFT;
            } else {
                status = Document.DocumentStatusEnum.SAVED;
            }

            document.setStatus(status);
            DocumentDAO.getInstance().update(document);
            documentChanged = true;

            // A null value leaves the line's stored value as it was, but the line is still
            // written.
            if (wrapper.getLine() != null) {
                if (value != null) {
                    wrapper.getLine().setValue(value.toString());
                }
                LineDAO.getInstance().update(wrapper.getLine());
            }

            updateTitle();
        }

        StructureField mField = wrapper.getStructureField();
        // Each field that depends on this one is cleared, along with its own chain of dependents.
        // Its root list then comes from the new value: "3,8" gives 8, "8" gives 8, an empty string
        // gives null, and a null value leaves the root at -1.
        if (mField.isDependent()) {
            for (DocumentField documentFiel : fields) {
                if (documentFiel.getSfWrapper().getStructureField().getDependentFieldId() != null &&
                        documentFiel.getSfWrapper().getStructureField().getDependentFieldId().equals(mField.getId())) {

                    documentFiel.getSfWrapper().setRootListId(-1L);
                    documentFiel.getSfWrapper().setValue(null);
                    documentFiel.getLine().setValue(null);

                    updateListValue(documentFiel.getSfWrapper(), null);
                    clearDependentFields(documentFiel.getSfWrapper());

                    if (value != null) {
                        String sValue = value.toString();
                        if (TextUtils.isEmpty(sValue)) {
                            documentFiel.getSfWrapper().setRootListId(null);
                        } else {
                            if (sValue.contains(",")) {
                                documentFiel.getSfWrapper().setRootListId(Long.parseLong(sValue.split(",")[1]));
                            } else {
                                documentFiel.getSfWrapper().setRootListId(Long.parseLong(sValue));
                            }
                        }
                    }

                    // The cleared dependent may drive visibility, so its conditions run again.
                    if (documentFiel.getStructureField().isConditional())
                        applyConditions(documentFiel.getStructureField().getId());
                }
            }
        }

        // A list-typed field pushes its new value into the captions of the list fields that point
        // at it.
        if (mField.isListSingleType() || mField.isListMultipleType()) {
            updateListValue(wrapper, value);
        }

        // A relation field refreshes its item fields, looked up by this DocumentField's id, and
        // re-runs their conditions.
        if (mField.isRelationship()) {
            List<DocumentField> itemFields = relationItemsByField.get(documentField.getId());
            if (itemFields != null) {
                for (DocumentField itemField : itemFields) {
                    ((RelationFieldFieldView) itemField.getSfWrapper()).update(documentField.getStructureField().getId());
                    if (itemField.getStructureField().isConditional())
                        applyConditions(itemField.getStructureField().getId());
                }
            }
        }

        String fieldName = mField.getName();
        int pageOfField = mField.getPageNumber();

        // A formula recomputes when it names this field as required, or when it names no fields
        // and sits on the same page. For example, such a formula on page 2 reacts to page-2 edits
        // but not to page-1 edits. A formula never recomputes from a change to its own name.
        for (DocumentField formulaField : formulaFields) {
            FormulaFieldView wrapperForUpdate = (FormulaFieldView) formulaField.getSfWrapper();

            boolean isForAllFields = wrapperForUpdate.getRequiredFields().isEmpty() &&
                    wrapperForUpdate.getStructureField().getPageNumber() == pageOfField;

            boolean containsParam = !wrapperForUpdate.getRequiredFields().isEmpty() && wrapperForUpdate.getRequiredFields().contains(fieldName);

            if (!wrapperForUpdate.getStructureField().getName().equals(fieldName) && (containsParam || isForAllFields)) {
                wrapperForUpdate.updateFormulaValue();
            }
        }

        // The changed field's own conditions run last, after every value that depends on it has
        // been updated.
        if (mField.isConditional())
            applyConditions(mField.getId());
    }

    /**
     * Reads values stored by saveValues under each field's id as a string. Fields with no stored
     * value keep their current value.
     */
    void restoreValues(Bundle savedInstanceState) {
        for (DocumentField field : fields) {
            String value = savedInstanceState.getString(String.valueOf(field.getId()));
            if (value != null) {
                field.getSfWrapper().setValue(value);
            }
        }
    }

    /**
     * All writes happen inside one database transaction; endTransaction runs in finally, and
     * success is marked only after every write.
     */
    void save() {
        PictbaseDB.getInstance().beginTransaction();
        try {
            boolean imageFilePathSet = false;
            for (DocumentField field : fields) {
                // Each wrapper flushes its state into its line before that line is written.
                field.getSfWrapper().beforePersist();

                // The document's image path comes from the first image field with a non-null
                // value, read as a JSON array whose first object has a "filepath". The flag is set
                // even when the array is empty or cannot be parsed, so no later image field is
                // tried.
                if (field.getStructureField().isImageType()) {
                    if (!imageFilePathSet && field.getLine().getValue() != null) {
                        try {
                            JSONArray images = new JSONArray(field.getLine().getValue());
                            if (images.length() > 0) {
                                document.setImageFilePath(images.getJSONObject(0).getString("filepath"));
                            }
                        } catch (JSONException e) {
                            Timber.i(e);
                        }
                        imageFilePathSet = true;
                    }

                }
                LineDAO.getInstance().update(field.getLine());
            }

            // A read-only DOWNLOADED document keeps that status. Otherwise, a non-EMPTY status
            // that differs from the initial one becomes SAVED, or DRAFT if any visible page is
            // invalid. An unchanged status is left as it is.
            if (document.getStatus() == Document.DocumentStatusEnum.DOWNLOADED && readOnly) {
                document.setStatus(Document.DocumentStatusEnum.DOWNLOADED);
            } else if (document.getStatus() != Document.DocumentStatusEnum.EMPTY && !initialStatus.equals(document.getStatus())) {
                document.setStatus(Document.DocumentStatusEnum.SAVED);
                boolean isValid = true;
                for (boolean pageValidity : getPageValidities()) {
                    isValid &= pageValidity;
                }

                if (!isValid) {
                    document.setStatus(Document.DocumentStatusEnum.DRAFT);
                }
            }

            // Marks the document as locally modified with the current UTC time, and moves any
            // linked task that still exists to "in_progress".
            document.setLocal(true);
            document.setUpdatedAt(new UTCDate(System.currentTimeMillis()));
            DocumentDAO.getInstance().update(document);
            if (document.isRelatedToTask()) {
                Task task = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
                if (task != null) {
                    task.setStatus("in_progress");
                    TaskDAO.getInstance().update(task);
                }

            }
            PictbaseDB.getInstance().transactionSuccessfull();
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }
    }

    /**
     * Stores each wrapper's current value under its field id, the key restoreValues reads back.
     */
    void saveValues(Bundle outState) {
        for (DocumentField field : fields) {
            outState.putString(String.valueOf(field.getId()), field.getSfWrapper().getValue());
        }
    }

    /**
     * Location updates are ignored for read-only documents.
     */
    void setLocation(double latitude, double longitude) {

        if (!readOnly) {
            document.setLatitude(latitude);
            document.setLongitude(longitude);
        }
    }

    /**
     * Fills fields from a scanned NFC model. A start-time field gets the current time, and
     * submission items are converted to strings by field type using the newest version of the
     * submission's structure, then matched to this document's fields by name.
     */
    public void populateFields(NFCModel model) {
        String startField = null;
        HashMap<String, String> fieldValues = null;
        if (model.getTarget() != null && !TextUtils.isEmpty(model.getTarget().getStartTimeField())) {
            startField = model.getTarget().getStartTimeField();
        }


        if (model.getSubmission() != null && model.getSubmission().getItems() != null) {
            Map<String, Object> values = model.getSubmission().getItems();
            fieldValues = new HashMap<>();
            int maxVersion = StructureDAO.getInstance().getMaxVersion(model.getSubmission().getStructureId());
            // Fields are read from the highest structure version, not from this document's
            // version; items whose name is absent or whose value is null are skipped.
            for (StructureField sField : StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(model.getSubmission().getStructureId(), maxVersion)) {
                if (!values.containsKey(sField.getName())) {
                    continue;
                }

                if (values.get(sField.getName()) == null) {
                    continue;
                }

                // dispatch on the field type
                switch (sField.getType()) {
                    // A boolean is stored as "1" or "0".
                    case BOOLEAN:
                        boolean bValue = (boolean) values.get(sField.getName());
                        fieldValues.put(sField.getName(), bValue ? "1" : "0");
                        break;
                    // A date value is multiplied by 1000 twice; for example, 5 becomes 5000000.
                    case DATE:
                        Long longValue = Long.parseLong(values.get(sField.getName()).toString()) * 1000 * 1000;
                        fieldValues.put(sField.getName(), longValue.toString());
                        break;
                    case DURATION:
                    case EMAIL:
                    case STRING:
                        fieldValues.put(sField.getName(), values.get(sField.getName()).toString());
                        break;
                    // List items are joined with commas, so ["a","b"] becomes "a,b".
                    case LIST: {
                        List<String> items = (List<String>) values.get(sField.getName());
                        fieldValues.put(sField.getName(), TextUtils.join(",", items));
                        break;
                    }
                    case LOCATION:
                        LocationModel locationModel = (LocationModel) values.get(sField.getName());
                        if (locationModel != null) {
                            fieldValues.put(sField.getName(), locationModel.getJson().toString());
                        }
                        break;
                    // With mask "0.00" the value is kept as is. With "percent" it is multiplied by
                    // 100, so 0.25 becomes "25.000". Any other mask truncates to an int, so 3.9
                    // becomes "3".
                    case NUMBER: {
                        if ("0.00".equals(sField.getFormatMask())) {
                            fieldValues.put(sField.getName(), values.get(sField.getName()).toString());
                        } else if ("percent".equals(sField.getFormatMask())) {
                            BigDecimal percentValue = BigDecimal.valueOf(Double.parseDouble(values.get(sField.getName()).toString())).multiply(BigDecimal.valueOf(100.0));
                            fieldValues.put(sField.getName(), percentValue.toString());
                        } else {
                            Integer intValue = Double.valueOf(values.get(sField.getName()).toString()).intValue();
                            fieldValues.put(sField.getName(), intValue.toString());
                        }
                        break;
                    }
                    // Types not listed here get no value from the NFC data.
                    default:
                        break;
                }
            }
        }

        for (DocumentField documentFiel : fields) {

            // The start-time field takes the current time in milliseconds, even when the NFC data
            // also holds a value for it.
            if (documentFiel.getStructureField().getName().equals(startField)) {
                Calendar now = Calendar.getInstance();
                documentFiel.getSfWrapper().setValue(String.valueOf(now.getTimeInMillis()));
            } else if (fieldValues != null && fieldValues.containsKey(documentFiel.getStructureField().getName())) {
                // For a multi-select list with a configured behavior, "append" merges the new
                // items after the existing ones in order, dropping duplicates. For example,
                // existing "1,2" and new "2,3" give "1,2,3", and an empty existing value takes the
                // new value as is. Any other behavior clears the field and then sets the new
                // value.
                if (documentFiel.getStructureField().isListMultipleType()
                        && model.getMultiValueFields().containsKey(documentFiel.getStructureField().getName())) {

                    String beh = model.getMultiValueFields().get(documentFiel.getStructureField().getName());
                    if (beh.equals("append")) {
                        String exStringValue = documentFiel.getSfWrapper().getValue();
                        if (!TextUtils.isEmpty(exStringValue)) {
                            List<String> alVaules = new ArrayList<>();
                            alVaules.addAll(Arrays.asList(exStringValue.split(",")));
                            List<String> alNfcValues = Arrays.asList(fieldValues.get(documentFiel.getStructureField().getName()).split(","));
                            for (int i = 0; i < alNfcValues.size(); i++) {
                                String nfcValue = alNfcValues.get(i);
                                if (!alVaules.contains(nfcValue))
                                    alVaules.add(nfcValue);
                            }
                            documentFiel.getSfWrapper().setValue(TextUtils.join(",", alVaules));
                        } else {
                            documentFiel.getSfWrapper().setValue(fieldValues.get(documentFiel.getStructureField().getName()));
                        }
                    } else {
                        documentFiel.getSfWrapper().setValue(null);
                        documentFiel.getSfWrapper().setValue(fieldValues.get(documentFiel.getStructureField().getName()));
                    }
                } else {
                    // Other matching fields take the converted value directly; these branches set
                    // only the wrapper, not the line.
                    documentFiel.getSfWrapper().setValue(fieldValues.get(documentFiel.getStructureField().getName()));
                }
            }
        }

    }

    /**
     * Replaces the document and rebuilds every page, field list and condition from it.
     */
    public void setDocument(Document document) {
        this.document = document;
        loadDocument();
    }

    /**
     * Sets the wrapper and the line of every field with this name. The value must not be null
     * because toString is called on it.
     */
    public void setFieldValue(String fieldName, Object value) {

        for (DocumentField documentFiel : fields) {
            if (documentFiel.getStructureField().getName().equals(fieldName)) {
                documentFiel.getSfWrapper().setValue(value);
                documentFiel.getLine().setValue(value.toString());
            }
        }

    }

    /**
     * Same as the name-based setter, but matches on the structure field id.
     */
    public void setFieldValue(Long fieldId, Object value) {

        for (DocumentField documentFiel : fields) {
            if (documentFiel.getStructureField().getId().equals(fieldId)) {
                documentFiel.getSfWrapper().setValue(value);
                documentFiel.getLine().setValue(value.toString());
            }
        }

    }

    /**
     * Takes effect the next time applyAccessRights runs, which rebuilds the flipper with the
     * visible pages.
     */
    public void setPageFlipper(MultipleFlipper<DocumentPage> multipleFlipper) {
        this.pageFlipper = multipleFlipper;
    }

    public void setTriggerListener(TriggerVisibilityListener listener) {

        this.triggerListener = listener;
    }

    /**
     * Recomputes every formula, whatever changed, in load order.
     */
    public void update() {
        for (DocumentField fField : formulaFields) {
            ((FormulaFieldView) fField.getSfWrapper()).updateFormulaValue();
        }
    }

    /**
     * Receives the names of trigger conditions whose latest result was false.
     */
    interface TriggerVisibilityListener {
        void onTriggerVisibilityUpdated(Set<String> highlightFields);
    }
}
