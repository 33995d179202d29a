/*
 * Opens a multiple-list field's list activity with true as its flag, and only when a result
 * handler is set to receive the result.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

class MultipleListOpenClickListener implements View.OnClickListener {

    final MultipleListFieldView view;

    MultipleListOpenClickListener(MultipleListFieldView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.activityResultHandler != null) {
            MultipleListFieldView.openListActivity(view, true);
        }
    }
}
