/*
 * Gives scripts read access to one DocumentRelation and exposes only its count, so every other
 * name resolves to NOT_FOUND.
 */
package com.elvotia.core.data.model;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// Exposed to scripts as a submission's relationProperties
class RelationPropertiesScriptableObject extends ScriptableObject {

    final DocumentRelation relation;

    RelationPropertiesScriptableObject(Line line, DocumentRelation relation) {
        super();
        this.relation = relation;
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object result = NOT_FOUND;

        if ("count".equals(name)) {
            // getCount is called again on every read; the value is not stored in this wrapper.
            result = relation.getCount();
        }
        return result;
    }

    @Override
    public String getClassName() {
        return "RelationPropertiesScriptableObject";
    }
}
