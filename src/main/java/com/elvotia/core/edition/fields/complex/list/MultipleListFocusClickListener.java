/*
 * Focuses a multiple-list field's edit button on click and, when a result handler is set, opens
 * the list activity with false as its flag.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.view.View;

class MultipleListFocusClickListener implements View.OnClickListener {

    final MultipleListFieldView view;

    MultipleListFocusClickListener(MultipleListFieldView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // Touch-mode focus is enabled just for requestFocusFromTouch and then disabled; any
        // exception while focusing is ignored without logging.
        try {
            view.getEditButton().requestFocus();
            view.getEditButton().setFocusableInTouchMode(true);
            view.getEditButton().requestFocusFromTouch();
            view.getEditButton().setFocusableInTouchMode(false);
        } catch (Exception e) {
        }
        if (view.activityResultHandler != null) {
            MultipleListFieldView.openListActivity(view, false);
        }
        // Focus is requested again after the activity call, whether or not it opened.
        view.getEditButton().requestFocusFromTouch();
    }
}
