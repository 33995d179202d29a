/*
 * Empties a multiple-list field, hides its nullify button as nothing is left to clear, then
 * notifies listeners.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

class MultipleListClearClickListener implements View.OnClickListener {

    final MultipleListFieldView view;

    MultipleListClearClickListener(MultipleListFieldView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.setValue(null);
        view.getNullifyButton().setVisibility(View.GONE);
        view.notifyValueChanged();
        view.notifyFieldValueChanged();
    }
}
