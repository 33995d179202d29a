/*
 * Exposes the same script properties as ListItemScriptable and also overrides getDefaultValue to
 * return the caption directly. When Rhino converts the object to a primitive, for example when
 * joining strings or comparing values, the caption is used.
 */
package com.elvotia.core.edition.document;

import com.elvotia.core.data.model.ListItem;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("WeakerAccess")
class ListItemScriptableWithDefault extends ScriptableObject {

    final ListItem item;
    final DocumentField field;

    ListItemScriptableWithDefault(DocumentField field, ListItem item) {
        this.field = field;
        this.item = item;
    }

    @Override
    public String getClassName() {
        // Has the same class name as ListItemScriptable, so scripts that check the class name
        // cannot tell the two apart.
        return "ListItemScriptableObject";
    }

    @Override
    public Object get(String name, Scriptable start) {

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

    /**
     * The type hint is ignored, so a request for a number still gets the caption string.
     */
    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return item.getCaption();
    }

}
