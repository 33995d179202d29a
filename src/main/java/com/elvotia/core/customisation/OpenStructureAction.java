/*
 * Starts item creation for a given structure or, without one, opens structure selection. The first
 * parameter is read as a string map. An id_structure entry is parsed as a long and handed to
 * CREATE_ITEM with 1, that id and the highest stored version of the structure as arguments.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.edition.structure.SelectStructureActivity;

import java.util.Map;

public final class OpenStructureAction implements IAction {
    public static final OpenStructureAction instance = new OpenStructureAction();

    private OpenStructureAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        // A null or empty parameter array does nothing.
        if (parameters != null && parameters.length > 0) {
            final Map<String, String> params = (Map<String, String>) parameters[0];

            if (params.containsKey("id_structure")) {
                Long structureId = Long.valueOf(params.get("id_structure"));
                CustomActions.CREATE_ITEM.perform(context, 1, structureId,
                        StructureDAO.getInstance().getMaxVersion(structureId));
            } else {
                Intent i = new Intent(context, SelectStructureActivity.class);
                // Clear-top brings an existing SelectStructureActivity forward in the task instead
                // of stacking another copy on top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        }
    }
}
