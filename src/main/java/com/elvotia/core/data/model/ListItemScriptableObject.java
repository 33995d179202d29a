/*
 * Wraps a ListItem so Rhino scripts can read its id, external_id and caption, and any other
 * property name reads as not found. When a script turns the object into a primitive or calls its
 * toString, it gets the caption.
 */
package com.elvotia.core.data.model;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class ListItemScriptableObject extends ScriptableObject {

    final ListItem listItem;

    ListItemScriptableObject(Line line, ListItem listItem) {
        super();
        this.listItem = listItem;
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Starting from NOT_FOUND makes unknown names act as absent properties rather than errors.
        Object result = NOT_FOUND;

        if ("id".equals(name)) {
            result = listItem.getId();
        } else if ("external_id".equals(name)) {
            result = listItem.getExternalId();
        } else if ("caption".equals(name)) {
            result = listItem.getCaption();
        } else if ("toString".equals(name)) {
            // A new function object is built on each read of toString. It ignores its arguments
            // and its this value.
            result = new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return listItem.getCaption();
                }
            };
        }
        return result;
    }

    @Override
    public Object getDefaultValue(Class<?> valueType) {
        return listItem.getCaption();
    }

    @Override
    public String getClassName() {
        return "ListItemScriptableObject";
    }
}
