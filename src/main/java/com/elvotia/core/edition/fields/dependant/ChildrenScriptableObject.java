/*
 * Exposes a document's relationship fields to formula scripts as the relations.children object,
 * resolving each property only when a script reads it. Each read queries the document's lines from
 * storage again, so nothing is cached between reads.
 */
package com.elvotia.core.edition.fields.dependant;

import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class ChildrenScriptableObject extends ScriptableObject {
    final Document document;
    final org.mozilla.javascript.Context jsContext;
    final Scriptable scope;

    ChildrenScriptableObject(FormulaScriptEvaluator evaluator, Document document, org.mozilla.javascript.Context jsContext, Scriptable scope) {
        super();
        this.document = document;
        this.jsContext = jsContext;
        this.scope = scope;
    }

    @Override
    public String getClassName() {
        return "ChildrenScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object value;
        // Scans every line of the document on each read. The result is the typed value of the last
        // line whose field is a relationship named name, so two matching lines give the second
        // one's value. With no match it stays NOT_FOUND, which the script sees as undefined.
        Object result = Scriptable.NOT_FOUND;
        for (Line line : LineDAO.getInstance().findByDocumentId(this.document.getId())) {
            StructureField structureField = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
            if (structureField.isRelationship() && name.equals(structureField.getName())) {
                value = line.getTypedValue(structureField, this.jsContext, this.scope, false);
            } else {
                value = result;
            }
            result = value;
        }
        return result;
    }
}
