/*
 * Presents the form's fields to a formula script as a read-only lookup by field name, and backs
 * both the items and previousItems arguments. Both instances share one field map and differ only
 * in the typedValues flag passed on to each field's getTypedValue.
 */
package com.elvotia.core.edition.fields.dependant;

import android.support.v4.util.SimpleArrayMap;

import com.elvotia.core.edition.document.DocumentField;

import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class DocumentFieldsScriptableObject extends ScriptableObject {
    final SimpleArrayMap fieldMap;
    final boolean typedValues;
    final org.mozilla.javascript.Context jsContext;
    final Scriptable scope;

    DocumentFieldsScriptableObject(FormulaScriptEvaluator evaluator, SimpleArrayMap fieldMap, org.mozilla.javascript.Context jsContext, Scriptable scope, boolean typedValues) {
        super();
        this.fieldMap = fieldMap;
        this.jsContext = jsContext;
        this.scope = scope;
        this.typedValues = typedValues;
    }

    public Object get(String name, Scriptable start) {
        if (this.fieldMap.containsKey(name)) {
            // Map values are AtomicReference wrappers, so the field read is whatever the reference
            // holds at the moment of the lookup.
            DocumentField documentField = (DocumentField) ((AtomicReference) this.fieldMap.get(name)).get();
            if (documentField.getStructureField().isScriptable()) {
                return documentField.getTypedValue(this.jsContext, this.scope, this.typedValues);
            }
            // Fields whose structure field is not scriptable are hidden and read as undefined,
            // just like unknown names.
            return Scriptable.NOT_FOUND;
        }
        return Scriptable.NOT_FOUND;
    }

    public String getClassName() {
        return "ItemScriptableObject";
    }
}
