package com.elvotia.core.edition.fields.file;

import android.view.View;
import android.widget.AdapterView;

/**
 * This class listen to clicks on each item displayed by the {@link FileDeleteAdapter} in order to
 * add each clicked item to the list of items to be deleted, or remove it if it is already there.
 */
public final class FileDeleteItemClickListener implements AdapterView.OnItemClickListener {

    public final FileDeleteAdapter adapter;

    /**
     * Constructor with the adapter who contains the list to be filled.
     *
     * @param adapter the adapter to work with.
     */
    public FileDeleteItemClickListener(FileDeleteAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView list, View view, int position, long id) {
        // Toggles membership: a tapped item is dropped if already marked for deletion, otherwise
        // added. Matching relies on the items' equals().
        if (adapter.getItemsToDel().contains(adapter.getItem(position))) {
            adapter.getItemsToDel().remove(adapter.getItem(position));
        } else {
            adapter.getItemsToDel().add(adapter.getItem(position));
        }
        // Forces every row to rebind so the list shows the new marked state.
        adapter.notifyDataSetInvalidated();
    }
}
