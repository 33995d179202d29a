package com.elvotia.core.edition.fields.dependant;

import com.elvotia.core.edition.document.DocumentInfo;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script's metadata argument. Every property name is passed straight to the document info,
 * with no NOT_FOUND fallback here.
 */
class DocumentInfoScriptableObject extends ScriptableObject {
    final DocumentInfo documentInfo;

    DocumentInfoScriptableObject(FormulaScriptEvaluator formulaScriptEvaluator, DocumentInfo documentInfo2) {
        super();
        this.documentInfo = documentInfo2;
    }

    public Object get(String str, Scriptable scriptable) {
        return this.documentInfo.getValueForProperty(str);
    }

    public String getClassName() {
        return "SystemItemScriptableObject";
    }
}
