/*
 * Shows, read-only, a field taken from one related document instead of an input of its own. The
 * constructor parses the relation definition into candidate fields per related structure id and
 * starts hidden. update then looks up the related documents for a value. When exactly one matches,
 * it picks the candidate for that document's structure version, builds an inner wrapper through
 * StructureFieldWrapperFactory and adopts that wrapper's view. Nested relation items recurse
 * through update, and display hides the view whenever the same lookup does not give exactly one
 * document.
 */
package elvotia.com.core.ui.fieldview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.StructureField;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.model.FieldType;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RelationFieldFieldView extends StructureFieldWrapper {

    /**
     * Candidate fields keyed by related structure id; a later JSON entry with the same structureId
     * replaces the earlier list.
     */
    private HashMap<Long, List<StructureField>> fieldsByStructureId = new HashMap<>();
    /**
     * Wrapper for the resolved field, set by update and null before it or after a failed match;
     * getLayoutId chooses its layout from whether this is null.
     */
    private StructureFieldWrapper innerWrapper;
    private Document document;

    RelationFieldFieldView() {
        super();
    }

    RelationFieldFieldView(Context context, StructureField structureField, ViewGroup llMainLayout, boolean isFieldsEditGroup, Document document) {
        super(context, structureField, llMainLayout, isFieldsEditGroup);
        this.document = document;

        try {
            // The relation definition is a JSON array of objects holding "field" and
            // "structureId", and entries missing either key are skipped. A malformed entry ends
            // the loop, so only entries parsed before it are kept.
            JSONArray fieldsFromStructureArray = new JSONArray(structureField.getRelationField());

            for (int i = 0; i < fieldsFromStructureArray.length(); i++) {
                JSONObject rootObject = fieldsFromStructureArray.getJSONObject(i);
                if (!rootObject.isNull("field") && !rootObject.isNull("structureId")) {
                    String fieldName = rootObject.getString("field");
                    Long structureId = rootObject.getLong("structureId");
                    List<StructureField> fields = StructureFieldDAO.getInstance().findByStructureIdAndName(structureId, fieldName);
                    if (fields != null) {
                        fieldsByStructureId.put(structureId, fields);
                    }
                }
            }
        } catch (JSONException e) {
            Timber.w(e);
        }
        // Starts read-only and hidden until update finds a single related document.
        setReadOnly(true);
        getView().setVisibility(View.GONE);

    }

    /**
     * Any count other than one, whether none or several related documents, clears and hides the
     * view. For one document, the first candidate whose structure version equals the document's
     * version wins. The document's line for that field supplies the shown value, except for
     * label-type fields, which show their label text instead.
     */
    public void update(Long value) {
        StructureField matchingField = null;
        List<Document> documents = DocumentDAO.getInstance().findDetails(document.getId(), value);
        ElvotiaLogger.log(Level.INFO, "nb Doc for fields : " + getLabel() + " : " + documents.size());
        if (documents.size() == 1) {

            Document doc = documents.get(0);
            List<StructureField> fields = fieldsByStructureId.get(doc.getStructureId());
            if (fields != null) {
                for (StructureField field : fields) {
                    if (field.getStructureVersion() == doc.getStructureVersion()) {
                        matchingField = field;
                        break;
                    }
                }
            } else {
                matchingField = null;
            }
            if (matchingField != null) {
                Line line = LineDAO.getInstance().findByDocumentIdAndFieldId(doc.getId(), matchingField.getId());
                // Passing a null layout builds the inner view on its own; that view then replaces
                // this wrapper's view.
                innerWrapper = StructureFieldWrapperFactory.createStructureFieldWrapper(this.context, matchingField, null, false, false, doc, line);
                if (matchingField.getType().value().equals(FieldType.RELATION_ITEM.value())) {
                    // Relation items nest: the inner wrapper is itself a RelationFieldFieldView
                    // and is resolved with the matched field's id as its value.
                    RelationFieldFieldView relationFieldFieldView = (RelationFieldFieldView) innerWrapper;
                    relationFieldFieldView.update(matchingField.getId());
                }
                view = innerWrapper.getView();
                innerWrapper.setReadOnly(true);
                enableDisableView(view, false);
                if (matchingField.isLabelType()) {
                    innerWrapper.setValue(matchingField.getLabelText());
                    return;
                }
                if (line != null) {
                    innerWrapper.setValue(line.getValue());
                } else {
                    innerWrapper.setValue(null);
                }
            } else {
                clearView();
                innerWrapper = null;
                view = getView();
                getView().setVisibility(View.GONE);
            }

        } else {
            clearView();
            innerWrapper = null;
            view = getView();
            getView().setVisibility(View.GONE);

        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public String getOldValue() {
        return null;
    }

    @Override
    public void setValue(Object value) {
        notifyValueChanged();
        notifyFieldValueChanged();
    }

    @Override
    public void beforePersist() {

    }

    @Override
    protected int getLayoutId(boolean isFieldsEditGroup) {
        return innerWrapper == null ? R.layout.list_item_relationfield : innerWrapper.getLayoutId(isFieldsEditGroup);
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.grid_header_string;
    }


    @Override
    public void enableDisableView(View view, boolean enable) {
        if (innerWrapper != null) {
            innerWrapper.enableDisableView(this.view, false);
        }
    }

    @Override
    public void display(Long idValue) {
        super.display(idValue);
        if(!hasSingleDocument(idValue)){
            super.hide();
        }
    }

    private boolean hasSingleDocument(Long idValue) {
        List<Document> documents = DocumentDAO.getInstance().findDetails(document.getId(), idValue);
        return (documents.size() == 1);
    }

    @Override
    public StructureFieldWrapper createStructureFieldWrapper(Context context, StructureField structureField, ViewGroup llMainLayout, boolean isFieldsEditGroup, boolean isMainListField, Document document, Line line) {
        return new RelationFieldFieldView(context, structureField, llMainLayout, isFieldsEditGroup, document);
    }
}
