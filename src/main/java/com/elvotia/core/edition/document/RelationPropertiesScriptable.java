/*
 * Gives scripts a single count property read from the document relation; every other name returns
 * NOT_FOUND.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.data.model.DocumentRelation;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RelationPropertiesScriptable extends ScriptableObject {

    final DocumentRelation relation;

    RelationPropertiesScriptable(DocumentField field, DocumentRelation relation) {
        this.relation = relation;
    }

    @Override
    public String getClassName() {
        return "RelationPropertiesScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {

        Object value = Scriptable.NOT_FOUND;

        if ("count".equals(name))
            value = relation.getCount();

        return value;

    }

}
