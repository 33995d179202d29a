/*
 * Backs the relations argument of formula scripts with two properties, parents and children, each
 * built when read. Nothing is cached: each read of parents queries storage again and builds a new
 * object, and each read of children returns a new ChildrenScriptableObject.
 */
package com.elvotia.core.edition.fields.dependant;

import com.elvotia.core.data.model.Document;

import java.util.Objects;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import timber.log.Timber;

class RelationsScriptableObject extends ScriptableObject {
    final org.mozilla.javascript.Context jsContext;
    final Scriptable scope;
    private final Document document;
    private final FormulaScriptEvaluator evaluator;

    RelationsScriptableObject(FormulaScriptEvaluator evaluator, org.mozilla.javascript.Context jsContext, Scriptable scope, Document document) {
        super();
        this.evaluator = evaluator;
        this.jsContext = jsContext;
        this.scope = scope;
        this.document = document;
    }

    @Override
    public String getClassName() {
        return "RelationsScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {
        Scriptable value;
        // parents holds one entry per relation in which this document is the detail, built by
        // putRelations.
        if ("parents".equals(name)) {
            Scriptable parents = this.jsContext.newObject(this.scope);
            FormulaScriptEvaluator.putRelations(this.evaluator, parents, this.document, this.jsContext, this.scope);
            value = parents;
        } else if ("children".equals(name)) {
            Objects.requireNonNull(this.evaluator);
            value = new ChildrenScriptableObject(this.evaluator, this.document, this.jsContext, this.scope);
        } else {
            // Any other name reads as undefined in the script.
            return Scriptable.NOT_FOUND;
        }
        Timber.i(value.getClassName());
        return value;
    }
}
