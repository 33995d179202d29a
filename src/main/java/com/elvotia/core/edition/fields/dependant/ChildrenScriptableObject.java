package com.elvotia.core.edition.fields.dependant;

import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.StructureField;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Resolves a name to the typed value of one of this document's relationship lines.
 */
class ChildrenScriptableObject extends ScriptableObject {
    final Document document;
    final org.mozilla.javascript.Context jsContext;
    final Scriptable scope;

    ChildrenScriptableObject(FormulaScriptEvaluator formulaScriptEvaluator, Document document2, org.mozilla.javascript.Context context, Scriptable scriptable) {
        super();
        this.document = document2;
        this.jsContext = context;
        this.scope = scriptable;
    }

    @Override
    public String getClassName() {
        return "ChildrenScriptableObject";
    }

    @Override
    public Object get(String str, Scriptable scriptable) {
        Object obj;
        Object scriptable2 = Scriptable.NOT_FOUND;
        // All lines are scanned without stopping. If several relationship lines share the name,
        // the last one in DAO order wins. With no match the result stays NOT_FOUND.
        for (Line line : LineDAO.getInstance().findByDocumentId(this.document.getId())) {
            StructureField findByPrimaryKey = StructureFieldDAO.getInstance().findByPrimaryKey(line.getStructureFieldId());
            if (findByPrimaryKey.isRelationship() && str.equals(findByPrimaryKey.getName())) {
                obj = line.getTypedValue(findByPrimaryKey, this.jsContext, this.scope, false);
            } else {
                obj = scriptable2;
            }
            scriptable2 = obj;
        }
        return scriptable2;
    }
}
