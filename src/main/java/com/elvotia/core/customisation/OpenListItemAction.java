/*
 * Opens ListItemActivity for one document and its relation to a master structure, and awaits a
 * result under the fixed request code 3000, so context must be an Activity.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvotia.core.edition.fields.dependant.ListItemActivity;

public final class OpenListItemAction implements IAction {
    public static final OpenListItemAction instance = new OpenListItemAction();

    private OpenListItemAction() {
    }

    /**
     * Opens list item activity
     */
    @Override
    public void perform(Context context, Object[] parameters) {
        // Parameters are positional Long values: index 0 the document id, 1 the master structure
        // id, 2 the relation id. Each is passed on unchanged as an intent extra.
        Long documentId = (Long) parameters[0];
        Long masterStructureId = (Long) parameters[1];
        Long relationId = (Long) parameters[2];

        Intent intent = new Intent(context, ListItemActivity.class);
        intent.putExtra("doc_id", documentId);
        intent.putExtra("master_structure_id", masterStructureId);
        intent.putExtra("relation_id", relationId);

        ((Activity) context).startActivityForResult(intent, 3000);
    }
}
