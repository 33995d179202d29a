/*
 * Represents one submission for scripts. index picks a Document from documents and the
 * DocumentRelation at the same position in relations, and id, items and relationProperties are
 * served from them. Other names read as NOT_FOUND.
 */
package com.elvotia.core.data.model;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class SubmissionScriptableObject extends ScriptableObject {

    final Line line;
    final List documents;
    /**
     * index is used at the same position in both lists, so documents and relations must be
     * parallel and index must be below the size of each list used. Otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    final int index;
    final List relations;

    SubmissionScriptableObject(Line line, List documents, int index, List relations) {
        super();
        this.line =line;
        this.documents = documents;
        this.index = index;
        this.relations = relations;
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object result = NOT_FOUND;

        if ("id".equals(name)) {
            result = ((Document) (documents.get(index))).getUuid();
        } else if ("items".equals(name)) {
            result = Line.buildDocumentScriptable(line, (Document) documents.get(index));
        } else if ("relationProperties".equals(name)) {
            result = new RelationPropertiesScriptableObject(line, (DocumentRelation) relations.get(index));
        }
        return result;
    }

    @Override
    public String getClassName() {
        return "SubmissionScriptableObject";
    }
}
