/*
 * Exposes one related submission to scripts, chosen by index from the shared documents and
 * relations lists. id gives the document's UUID, items builds its line array through
 * DocumentField.buildLineArray, and relationProperties wraps the relation at the same index. The
 * index must be valid in both lists.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class SubmissionScriptable extends ScriptableObject {

    final DocumentField field;
    final List documents;
    final int index;
    final List relations;

    SubmissionScriptable(DocumentField field, List documents, int index, List relations) {
        this.field = field;
        this.documents = documents;
        this.index = index;
        this.relations = relations;
    }

    @Override
    public String getClassName() {
        return "SubmissionScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {

        Object value = Scriptable.NOT_FOUND;

        if ("id".equals(name))
            value = ((Document) documents.get(index)).getUuid();

        else if ("items".equals(name))
            value = DocumentField.buildLineArray(field, ((Document) documents.get(index)));

        else if ("relationProperties".equals(name))
            value = new RelationPropertiesScriptable(field, (DocumentRelation) relations.get(index));

        return value;

    }

}
