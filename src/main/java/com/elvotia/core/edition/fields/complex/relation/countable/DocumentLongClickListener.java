/*
 * Forwards a long press on a card to the adapter, together with the document the card showed when
 * this listener was created, and always returns true so the press is consumed.
 */
package com.elvotia.core.edition.fields.complex.relation.countable;

import android.view.View;

import com.elvotia.core.data.model.Document;

public final class DocumentLongClickListener implements android.view.View.OnLongClickListener {
    public final DocumentRelationCountableAdapter adapter;
    public final Document document;

    public DocumentLongClickListener(final DocumentRelationCountableAdapter adapter, final Document document) {
        this.adapter = adapter;
        this.document = document;
    }

    @Override public final boolean onLongClick(final View view) {
        adapter.notifyLongClick(document, view);
        return true;
    }
}
