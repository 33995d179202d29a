/*
 * Copies a chosen suggestion into the activity's autoFillTextView.
 */
package com.elvotia.core.edition.fields.dependant;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

class ListItemDropdownItemClickListener implements AdapterView.OnItemClickListener {
    final ListItemActivity activity;
    final ArrayAdapter adapter;

    ListItemDropdownItemClickListener(ListItemActivity listItemActivity, ArrayAdapter arrayAdapter) {
        this.activity = listItemActivity;
        this.adapter = arrayAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Adapter entries are Pairs, and only the first element, cast to CharSequence, is shown.
        // Any other item type would throw ClassCastException.
        this.activity.autoFillTextView.setText((CharSequence) ((Pair) this.adapter.getItem(position)).first);
    }
}
