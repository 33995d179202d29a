/*
 * Opens a search, either directly on one structure or through structure selection first.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.edition.structure.SelectStructureSearchActivity;
import com.elvotia.core.submissions.search.SearchActivity;

import java.util.Map;

public final class SearchStructureAction implements IAction {
    public static final SearchStructureAction instance = new SearchStructureAction();

    private SearchStructureAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        // The default target is structure selection. It is replaced by SearchActivity only when
        // the single map parameter holds id_structure, which is parsed as a long.
        Intent i = new Intent(context, SelectStructureSearchActivity.class);

        if (parameters != null && parameters.length == 1) {
            final Map<String, String> params = (Map<String, String>) parameters[0];

            if (params.containsKey("id_structure")) {
                Long structureId = Long.valueOf(params.get("id_structure"));
                i = new Intent(context, SearchActivity.class);
                i.putExtra("structure_id", structureId);
            }

        } else {
            // The selection screen gets clear-top only when the array is null or not of length
            // one. A one-map call without id_structure opens it without that flag.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }

        context.startActivity(i);
    }
}
