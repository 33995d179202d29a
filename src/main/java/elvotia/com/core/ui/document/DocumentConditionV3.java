/*
 * Decides whether one form field is shown or hidden by running script conditions against the
 * current values of other fields. Both the target field and the parameter fields are held through
 * AtomicReference and read only when exec runs, so the references can be filled in after this
 * object is built. For each condition, exec serialises the parameter values to JSON, evaluates the
 * script through ConditionJS and ORs the results. A false result hides the field and a true one
 * displays it.
 */
package elvotia.com.core.ui.document;

import android.text.TextUtils;

import elvotia.com.core.conditionjs.ConditionJS;
import elvotia.com.core.model.Condition;
import elvotia.com.core.ui.fieldview.MultipleListInlineFieldView;
import elvotia.com.core.ui.fieldview.SingleListInlineFieldView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentConditionV3 {

    private List<Condition> conditions;
    private AtomicReference<DocumentField> impactedField;
    /**
     * Starts as an empty mutable list. After setParamFields replaces it, addParamField only works
     * if the list passed in can be added to.
     */
    private List<AtomicReference<DocumentField>> paramFields = new ArrayList<>();

    public DocumentConditionV3(List<Condition> cdt, AtomicReference<DocumentField> impactedField) {
        conditions = cdt;
        this.impactedField = impactedField;
    }

    public DocumentField getImpactedField() {
        return impactedField.get();
    }

    public void setParamFields(List<AtomicReference<DocumentField>> fields) {
        this.paramFields = fields;
    }

    public void addParamField(AtomicReference<DocumentField> ref) {
        this.paramFields.add(ref);
    }

    /**
     * Dereferences each reference at call time, so a reference that is still empty yields a null
     * entry.
     */
    public List<DocumentField> getParamFields() {
        List<DocumentField> fields = new ArrayList<>();
        for (AtomicReference<DocumentField> param : this.paramFields) {
            DocumentField field = param.get();
            fields.add(field);
        }
        return fields;
    }

    /**
     * Builds the JSON object of parameter field values, keyed by structure field name,
     * that is passed to the condition script.
     */
    private String buildParamsJson() throws JSONException {
        JSONObject juser = new JSONObject();
        for (int i = 0; i < this.paramFields.size(); i++) {
            DocumentField dcf = this.paramFields.get(i).get();
            // JSONObject.put with a null value removes the key, so an empty field is absent from
            // the JSON rather than mapped to JSON null.
            if (TextUtils.isEmpty(dcf.getSfWrapper().getValue())) {
                juser.put(dcf.getSfWrapper().getStructureField().getName(), null);
            } else {
                if (dcf.getStructureField().isListMultipleType() || dcf.getStructureField().isListSingleType()) {
                    // List values are stored as comma-separated ids
                    String[] values_array = dcf.getSfWrapper().getValue().split(",");
                    JSONArray liststatuse = new JSONArray();
                    for (int k = 0; k < values_array.length; k++) {
                        liststatuse.put(Long.valueOf(values_array[k]));
                    }
                    juser.put(dcf.getSfWrapper().getStructureField().getName(), liststatuse);
                } else if (dcf.getStructureField().isNumberType() || dcf.getStructureField().isDurationType()) {
                    // Passed as the stored string, not parsed to a number.
                    juser.put(dcf.getSfWrapper().getStructureField().getName(), dcf.getSfWrapper().getValue());
                } else if (dcf.getStructureField().isBooleanType()) {
                    if (dcf.getSfWrapper().getValue() != null) {
                        // Only "1" maps to true; any other non-empty value maps to false.
                        boolean bool = (dcf.getSfWrapper().getValue().equals("1"));
                        juser.put(dcf.getSfWrapper().getStructureField().getName(), bool);
                    }
                } else {
                    juser.put(dcf.getSfWrapper().getStructureField().getName(), dcf.getSfWrapper().getValue());
                }
            }
        }
        return juser.toString();
    }

    /**
     * Leaves the field untouched when no condition was evaluated, because the list is empty, every
     * entry is null, or every entry threw JSONException.
     */
    public void exec() {
        // Conditions are combined with OR; null means no condition was evaluated
        Boolean result = null;
        for (Condition cdt : conditions) {
            if (cdt != null) {
                try {
                    // The params JSON is rebuilt for every condition, so it always reflects the
                    // latest field values.
                    ConditionJS jcdt = new ConditionJS(cdt.getCdt(), this.buildParamsJson());
                    if (result == null) {
                        result = jcdt.evalCondition();
                    } else {
                        // Because || short-circuits, once one condition returns true the later
                        // scripts are built but never evaluated.
                        result = result || jcdt.evalCondition();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (result != null) {
            // Falls back to 0 if the relation id lookup throws NullPointerException.
            Long parent = 0L;
            try {
                parent = impactedField.get().getStructureField().getRelationId();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            if (result == false) {
                impactedField.get().getSfWrapper().hide();
            } else {
                impactedField.get().getSfWrapper().display(parent);
                // After display, inline list views rebuild their layout.
                if (impactedField.get().getSfWrapper() instanceof MultipleListInlineFieldView) {
                    ((MultipleListInlineFieldView) impactedField.get().getSfWrapper()).initializeLayout();
                }
                if (impactedField.get().getSfWrapper() instanceof SingleListInlineFieldView) {
                    ((SingleListInlineFieldView) impactedField.get().getSfWrapper()).initializeLayout();
                }
            }
        }
    }
}
