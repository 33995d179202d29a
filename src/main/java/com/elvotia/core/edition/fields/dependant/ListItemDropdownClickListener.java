/*
 * Opens the suggestion list of the activity's autoFillTextView whenever the attached view is
 * clicked, without waiting for typed text.
 */
package com.elvotia.core.edition.fields.dependant;

import android.view.View;

class ListItemDropdownClickListener implements View.OnClickListener {
    final ListItemActivity activity;

    ListItemDropdownClickListener(ListItemActivity listItemActivity) {
        this.activity = listItemActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.autoFillTextView.showDropDown();
    }
}
