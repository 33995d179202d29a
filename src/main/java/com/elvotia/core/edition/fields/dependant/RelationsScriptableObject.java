package com.elvotia.core.edition.fields.dependant;

import com.elvotia.core.data.model.Document;

import java.util.Objects;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import timber.log.Timber;

/**
 * The script's relations argument. Only "parents" and "children" resolve; any other name reads as
 * undefined.
 */
class RelationsScriptableObject extends ScriptableObject {
    final org.mozilla.javascript.Context jsContext;
    final Scriptable scope;
    private final Document document;
    private final FormulaScriptEvaluator evaluator;

    RelationsScriptableObject(FormulaScriptEvaluator formulaScriptEvaluator, org.mozilla.javascript.Context context, Scriptable scriptable, Document document2) {
        super();
        this.evaluator = formulaScriptEvaluator;
        this.jsContext = context;
        this.scope = scriptable;
        this.document = document2;
    }

    @Override
    public String getClassName() {
        return "RelationsScriptableObject";
    }

    @Override
    public Object get(String str, Scriptable scriptable) {
        Scriptable findInstanceIdentifier;
        if ("parents".equals(str)) {
            // Built again on every read, so each access to relations.parents queries the relation
            // tables again.
            Scriptable newObject = this.jsContext.newObject(this.scope);
            FormulaScriptEvaluator.putRelations(this.evaluator, newObject, this.document, this.jsContext, this.scope);
            findInstanceIdentifier = newObject;
        } else if ("children".equals(str)) {
            Objects.requireNonNull(this.evaluator);
            findInstanceIdentifier = new ChildrenScriptableObject(this.evaluator, this.document, this.jsContext, this.scope);
        } else {
            return Scriptable.NOT_FOUND;
        }
        Timber.i(findInstanceIdentifier.getClassName(), new Object[0]);
        return findInstanceIdentifier;
    }
}
