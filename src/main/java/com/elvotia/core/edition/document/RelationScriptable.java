/*
 * Gives scripts a submissions property that, on each read, builds an array from the field's
 * related documents and their relation records through DocumentField.buildRelationArray.
 */
package com.elvotia.core.edition.document;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RelationScriptable extends ScriptableObject {

    final DocumentField field;
    /**
     * SubmissionScriptable reads documents and relations at the same index, so entries at the same
     * position belong together.
     */
    final List documents;
    final List relations;

    RelationScriptable(DocumentField field, List documents, List relations) {
        this.field = field;
        this.documents = documents;
        this.relations = relations;
    }

    @Override
    public String getClassName() {
        return "RelationScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {

        Object value = Scriptable.NOT_FOUND;

        if ("submissions".equals(name))
            value = DocumentField.buildRelationArray(field, documents, relations);

        return value;

    }

}
