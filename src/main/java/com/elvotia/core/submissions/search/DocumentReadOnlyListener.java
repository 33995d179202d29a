/*
 * Opens the given stored document through the READONLY_ITEM custom action when a dialog button is
 * clicked, passing 1221, the document id and TRUE; which button was pressed is ignored.
 */
package com.elvotia.core.submissions.search;

import android.content.DialogInterface;

import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.model.Document;

public final class DocumentReadOnlyListener implements DialogInterface.OnClickListener {
    public final SearchResultActivity activity;
    public final Document document;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CustomActions.READONLY_ITEM.perform(this.activity, 1221, this.document.getId(), Boolean.TRUE);
    }

    public DocumentReadOnlyListener(SearchResultActivity activity, Document document) {
        this.activity = activity;
        this.document = document;
    }
}
