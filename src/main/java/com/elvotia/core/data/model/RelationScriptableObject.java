/*
 * Exposes one script property, submissions, whose value Line.buildRelationArray builds from the
 * stored line, documents and relations.
 */
package com.elvotia.core.data.model;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RelationScriptableObject extends ScriptableObject {

    final Line line;
    /**
     * The lists are kept by reference, so later reads pass their current contents to
     * buildRelationArray.
     */
    final List documents;
    final List relations;

    RelationScriptableObject(Line line, List documents, List relations) {
        super();
        this.line = line;
        this.documents = documents;
        this.relations = relations;
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object result = NOT_FOUND;

        if ("submissions".equals(name)) {
            // buildRelationArray is called again on every read of submissions, and nothing is
            // cached here.
            result = Line.buildRelationArray(line, documents, relations);
        }
        return result;
    }

    @Override
    public String getClassName() {
        return "RelationScriptableObject";
    }
}
