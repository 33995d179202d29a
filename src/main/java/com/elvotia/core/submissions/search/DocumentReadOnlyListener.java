package com.elvotia.core.submissions.search;

import android.content.DialogInterface;

import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.model.Document;

/**
 * Dialog action that opens the stored document read-only, with the same request code 1221 used
 * after a single import.
 */
public final class DocumentReadOnlyListener implements DialogInterface.OnClickListener {
    public final SearchResultActivity activity;
    public final Document document;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SearchResultActivity searchResultActivity = this.activity;
        Document document = this.document;
        CustomActions.READONLY_ITEM.perform(searchResultActivity, 1221, document.getId(), Boolean.TRUE);
    }

    public DocumentReadOnlyListener(SearchResultActivity searchResultActivity, Document document) {
        this.activity = searchResultActivity;
        this.document = document;
    }
}
