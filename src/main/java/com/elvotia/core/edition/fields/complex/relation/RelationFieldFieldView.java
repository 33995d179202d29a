/*
 * Shows, read-only, a field value taken from a related detail document. The constructor parses the
 * field's relation JSON into candidate fields per structure id and starts hidden. update() loads
 * the parent's detail documents, picks the candidate matching the single document's structure
 * version, builds an inner wrapper for it and takes over its view. The class's own getValue and
 * getLabel return null, and setValue drops what it is given.
 */
package com.elvotia.core.edition.fields.complex.relation;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.core.R;
import com.elvotia.core.api.remotemodel.FieldType;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;
import com.elvotia.core.edition.fields.StructureFieldWrapper;
import com.elvotia.core.edition.fields.StructureFieldWrapperFactory;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RelationFieldFieldView extends StructureFieldWrapper {
    private StructureFieldWrapper wrapper;
    private Document parentDocument;
    /**
     * Filled once by the constructor; each list holds the candidate fields of one structure,
     * across its versions.
     */
    private LongSparseArray<List<StructureField>> fieldsByStructureId = new LongSparseArray<>();
    /**
     * Line of the related document holding the value; set by update() and checked by display().
     */
    private Line line;

    public RelationFieldFieldView() {
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_string;
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup container,
                                                             boolean showLabel, boolean fromForm, Document parentDocument,
                                                             Line line) {
        return new RelationFieldFieldView(context, structureField, container, showLabel, parentDocument);
    }

    private RelationFieldFieldView(Context context, final StructureField structureField, ViewGroup container, boolean showLabel,
                                   Document parentDocument) {
        super(context, structureField, container, showLabel);
        this.parentDocument = parentDocument;
        try {
            // Expects objects like [{"field":"total","structureId":7}], which maps key 7 to fields
            // named total in structure 7; entries lacking either key are skipped, and a malformed
            // entry ends parsing with earlier entries kept.
            JSONArray jsonArray = new JSONArray(structureField.getRelationField());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!jsonObject.isNull("field") && !jsonObject.isNull("structureId")) {
                    String fieldName = jsonObject.getString("field");
                    Long structureId = jsonObject.getLong("structureId");
                    List<StructureField> structureFields =
                            StructureFieldDAO.getInstance().findByStructureIdAndName(structureId, fieldName);
                    if (structureFields != null) {
                        fieldsByStructureId.put(structureId, structureFields);
                    }
                }
            }
        } catch (JSONException e) {
            Timber.w(e);
        }
        // Display-only: forced read-only and hidden from the start.
        setForceReadOnly(true);
        getView().setVisibility(View.GONE);
    }

    @Override
    public int getLayoutId(boolean readOnly) {
        // With an inner wrapper present its layout is used, so the view fits the related field's
        // type.
        return wrapper == null ? R.layout.list_item_relationfield : wrapper.getLayoutId(readOnly);
    }

    @Override
    public void display(Long documentId) {
        super.display(documentId);
        // With no stored related value there is nothing to show, so the normal display is followed
        // by a hide.
        if (!(line != null && line.getValue() != null)) {
            super.hide();
        }
    }

    @Override
    public void enableDisableView(View view, boolean enable) {
        if (wrapper != null) {
            // Both arguments are ignored: the inner wrapper's current view is always disabled,
            // keeping it non-editable.
            wrapper.enableDisableView(this.view, false);
        }
    }

    public void update(Long parentId) {

        // Only exactly one detail document gives a value; zero or several fall through to clearing
        // and hiding.
        List<Document> docs = DocumentDAO.getInstance().findDetails(parentDocument.getId(), parentId);
        ElvotiaLogger.log(Level.INFO, "nb Doc for fields : " + getLabel() + " : " + docs.size());
        if (docs.size() == 1) {
            Document doc = docs.get(0);
            // Keyed by the document's structure id; the loop then takes the first candidate whose
            // structure version equals the document's, so a document of version 3 gets the field
            // defined for version 3.
            List<StructureField> fields = fieldsByStructureId.get(doc.getStructureId().longValue());
            if (fields != null) {
                StructureField field = null;
                for (StructureField structureField : fields) {
                    if (structureField.getStructureVersion() == doc.getStructureVersion()) {
                        field = structureField;
                        break;
                    }
                }
                if (field != null) {
                    line = LineDAO.getInstance().findByDocumentIdAndFieldId(doc.getId(), field.getId());
                    wrapper =
                            StructureFieldWrapperFactory
                                    .createStructureFieldWrapper(context, field, null, false, false, doc, line);
                    // The name comes from this view's own structureField label, not from the
                    // matched field.
                    wrapper.setName(structureField.getLabelText());
                    // A matched field that is itself a relation item is resolved one level
                    // further, with its own id as parent id.
                    if (field.getType().value().equals(FieldType.RELATION_ITEM.value())) {
                        ((RelationFieldFieldView) wrapper).update(field.getId());
                    }
                    // This view now shows the inner wrapper's view instead of its own layout.
                    view = wrapper.getView();
                    wrapper.setForceReadOnly(true);
                    enableDisableView(view, false);
                    // Label-type fields show their fixed label text instead of a stored line
                    // value.
                    if (field.isLabelType()) {
                        wrapper.setValue(field.getLabelText());
                    } else {
                        wrapper.setValue(line != null ? line.getValue() : null);
                    }
                } else {
                    // No candidate fits the document's version: drop the wrapper and go back to
                    // the own hidden view.
                    clearView();
                    wrapper = null;
                    view = getView();
                    getView().setVisibility(View.GONE);
                }
            } else {
                clearView();
                wrapper = null;
                view = getView();
                getView().setVisibility(View.GONE);
            }
        } else {
            clearView();
            wrapper = null;
            view = getView();
            getView().setVisibility(View.GONE);
        }

    }

    /**
     * Reports no label of its own.
     */
    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Listeners are still notified even though the value is discarded.
     */
    @Override
    public void setValue(Object value) {
        // do nothing as we lock the view
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getOldValue() {
        return null;
    }

    /**
     * Nothing to prepare before saving, as the field holds no value of its own.
     */
    @Override
    public void beforePersist() {
    }
}
