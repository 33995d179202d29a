/*
 * Holds one field value of a document and converts it into a value for a Rhino JavaScript scope.
 * getTypedValue picks the stored value or the default, then branches on the field type. Booleans
 * go through a tri-state table, numbers and durations become doubles, dates become the stored
 * number divided by 1000, locations become a scriptable built from JSON, lists become arrays of
 * list-item objects, relationships become an object over the detail documents, and anything else
 * stays a string. getTypedValue stores its context, scope and default flag on the Line, so it must
 * run before the static helpers that read them.
 */
package com.elvotia.core.data.model;

import android.text.TextUtils;

import com.elvotia.core.api.remotemodel.LocationModel;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.dao.StructureRelationDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import timber.log.Timber;

public class Line extends AbstractModel {

    private Long documentId;
    private Long structureFieldId;
    private String value;
    private String defaultValue;
    private String initialValue;
    private String label;

    // Script evaluation state, set by getTypedValue
    private String currentValue;
    private Context jsContext;
    private Scriptable jsScope;
    /**
     * Passed on by buildDocumentScriptable, so detail lines use the default or actual value the
     * same way this line did.
     */
    private boolean useDefaultValue;

    public Line() {

    }

    public Line(Long documentId, Long structureFieldId) {
        this.documentId = documentId;
        this.structureFieldId = structureFieldId;
    }

    @Override
    public void beforeCreate() {

    }

    @Override
    public void beforeUpdate() {

    }

    /**
     * Needs getTypedValue to have run on line first, because it uses line's saved context and
     * scope. Each array slot gets a SubmissionScriptableObject built from the full lists and its
     * own index, so details and relations must stay in the same order.
     */
    static Object buildRelationArray(Line line, List<Document> details, List<DocumentRelation> relations) {
        Scriptable scriptable = line.jsContext.newArray(line.jsScope, details.size());

        for (int i = 0; i < details.size(); i++) {
            scriptable.put(i, scriptable, new SubmissionScriptableObject(line, details, i, relations));
        }

        return scriptable;
    }

    /**
     * The array has one slot per line. A line whose field is not scriptable leaves its slot empty
     * instead of shifting later entries, so array indexes match the line positions.
     */
    static Object buildDocumentScriptable(Line line, Document document) {
        // Create an array and make the Scriptable
        List<Line> lines = LineDAO.getInstance().findByDocumentId(document.getId());
        Scriptable scriptable = line.jsContext.newArray(line.jsScope, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Line li = lines.get(i);
            StructureField field = StructureFieldDAO.getInstance().findByPrimaryKey(li.getStructureFieldId());
            // Don't add non-scriptable fields
            if (field.isScriptable()) {
                // Calling getTypedValue on li stores this context, scope and flag on li itself,
                // which lets nested relationship fields of the detail document build their own
                // scriptables.
                Object value = li.getTypedValue(field, line.jsContext, line.jsScope, line.useDefaultValue);

                Scriptable fieldObj = line.jsContext.newObject(line.jsScope);
                // Each slot holds a small object with a single property, named after the field.
                fieldObj.put(field.getName(), fieldObj, value);
                scriptable.put(i, scriptable, fieldObj);
            }
        }
        return scriptable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public Long getStructureFieldId() {
        return structureFieldId;
    }

    public Object getTypedValue(StructureField field, Context jsContext, Scriptable jsScope, boolean getDefaultValue) {
        Object typedValue;

        this.jsContext = jsContext;
        this.jsScope = jsScope;
        this.useDefaultValue = getDefaultValue;
        // When getDefaultValue is true, defaultValue is converted instead of value, for every
        // branch below.
        currentValue = getDefaultValue ? defaultValue : value;

        if (field.isBooleanType()) {
            // Boolean
            typedValue = DAConstants.TRI_STATE_BOOLEAN.get(currentValue);
        } else if (field.isNumberType() || field.isDurationType()) {
            // Number
            try {
                // Example: "12.5" becomes 12.5, and with the format mask "percent", "50" becomes
                // 0.5. Any failure, including a null value, gives the integer 0 instead of a
                // double.
                typedValue = Double.parseDouble(currentValue);
                typedValue = "percent".equals(field.getFormatMask()) ? ((Double) typedValue) / 100 : typedValue;
            } catch (Exception e) {
                typedValue = 0;
            }
        } else if (field.isDateTimeType() || field.isDateType()) {
            // Date
            try {
                // Example: "1500000999" becomes 1500000, because the division is integer division.
                // A null or unparsable value gives 0L.
                typedValue = Long.parseLong(currentValue) / 1000;
            } catch (NumberFormatException e) {
                typedValue = 0l;
            }
        } else if (field.isLocationType()) {
            // Location
            try {
                // If parsing throws a JSONException or a NullPointerException, a warning is logged
                // and an empty string is returned instead of a location.
                JSONObject jsonLocation = new JSONObject(currentValue);
                LocationModel location = LocationModel.fromJson(jsonLocation);
                typedValue = location.getScriptable();
            } catch (org.json.JSONException e) {
                Timber.w(e, "JSONException while putLocationScriptable");
                typedValue = "";
            } catch (NullPointerException e) {
                Timber.w(e, "NullPointerException while putLocationScriptable");
                typedValue = "";
            }
        } else if (field.isListMultipleType() || field.isListSingleType()) {
            // List
            // If empty list, return Undefined
            if (TextUtils.isEmpty(currentValue)) {
                // An empty or null value becomes JavaScript undefined rather than an empty array.
                typedValue = Undefined.instance;
            } else {
                // Turn values into an array
                String[] values = currentValue.replace("[", "").replace("]", "").split(",");
                Scriptable scriptable = jsContext.newArray(jsScope, values.length);
                for (int i = 0; i < values.length; i++) {
                    Long id = Long.parseLong(values[i]);
                    // Each id is looked up as a ListItem and wrapped together with this Line.
                    ListItem item = ListItemDAO.getInstance().findByPrimaryKey(id);
                    ListItemScriptableObject listItemElement = new ListItemScriptableObject(this, item);
                    // TODO: This doesn't ensure that scriptable.put doesn't throw exceptions
                    scriptable.put(i, scriptable, listItemElement);
                }
                typedValue = scriptable;
            }
        } else if (field.isRelationship()) {
            // Relationship
            List<Document> details = new ArrayList<>();
            List<DocumentRelation> relations = new ArrayList<>();
            StructureRelationDAO relationDAO = StructureRelationDAO.getInstance();
            // Finds the structure relations named after this field in the field's structure and
            // version. Every document relation from this line's document under each of them is
            // collected, so details[i] and relations[i] always describe the same link.
            List<StructureRelation> structureRelations = relationDAO.getByMasterAndName(
                    field.getStructureId(), field.getStructureVersion(), field.getName()
            );
            for (StructureRelation structureRelation : structureRelations) {
                List<DocumentRelation> docRels = DocumentRelationDAO.getInstance().findByMasterAndStructureRelation(getDocumentId(), structureRelation.getId());
                for (DocumentRelation docRel : docRels) {
                    details.add(DocumentDAO.getInstance().findByPrimaryKey(docRel.getDetailDocumentId()));
                    relations.add(docRel);
                }
            }
            // Wraps the two matching lists, which buildRelationArray can later turn into a script
            // array.
            typedValue = new RelationScriptableObject(this, details, relations);
        } else {
            // String
            typedValue = currentValue;
        }
        return typedValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStructureFieldId(Long structureFieldId) {
        this.structureFieldId = structureFieldId;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
