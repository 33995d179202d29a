/*
 * Exposes document metadata to formula scripts as the metadata argument, forwarding every property
 * name a script reads to DocumentInfo.getValueForProperty and returning its result unchanged.
 */
package com.elvotia.core.edition.fields.dependant;

import com.elvotia.core.edition.document.DocumentInfo;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class DocumentInfoScriptableObject extends ScriptableObject {
    final DocumentInfo documentInfo;

    DocumentInfoScriptableObject(FormulaScriptEvaluator evaluator, DocumentInfo documentInfo) {
        super();
        this.documentInfo = documentInfo;
    }

    public Object get(String name, Scriptable start) {
        return this.documentInfo.getValueForProperty(name);
    }

    public String getClassName() {
        return "SystemItemScriptableObject";
    }
}
