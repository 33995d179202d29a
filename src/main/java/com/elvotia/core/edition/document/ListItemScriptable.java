/*
 * Presents a list item to Rhino JavaScript. Its properties are computed on each read: id,
 * external_id, caption, a toString function that returns the caption, and parents, which is built
 * by DocumentField.getListItemPath starting from the item's parent id.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.data.model.ListItem;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("WeakerAccess")
class ListItemScriptable extends ScriptableObject {

    final ListItem item;
    final DocumentField field;

    ListItemScriptable(DocumentField field, ListItem item) {
        this.field = field;
        this.item = item;
    }

    @Override
    public String getClassName() {
        return "ListItemScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {

        // Any name not matched below returns NOT_FOUND, which Rhino treats as a missing property,
        // so scripts see undefined.
        Object value = Scriptable.NOT_FOUND;

        if ("id".equals(name))
            value = item.getId();

        else if ("external_id".equals(name))
            value = item.getExternalId();

        else if ("caption".equals(name))
            value = item.getCaption();

        else if ("toString".equals(name))
            value = new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return item.getCaption();
                }
            };

        else if ("parents".equals(name))
            value = DocumentField.getListItemPath(field, item.getParentId());

        return value;

    }

}
