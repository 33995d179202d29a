/*
 * Expands or collapses a multiple-list field on click, turning the expand button 180 degrees when
 * expanding and back when collapsing.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

class MultipleListToggleClickListener implements View.OnClickListener {

    final MultipleListFieldView view;

    MultipleListToggleClickListener(MultipleListFieldView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.expanded) {
            view.getExpandButton().setRotation(0);
        } else {
            view.getExpandButton().setRotation(180);
        }
        view.expanded = !view.expanded;
        // Passing the current value back through setValue redraws it under the flipped expanded
        // flag.
        view.setValue(view.getValue());
    }
}
