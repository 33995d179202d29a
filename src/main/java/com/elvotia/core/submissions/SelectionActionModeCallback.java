/*
 * Runs the contextual action mode for multi-selecting documents in MyDocumentsFragment. It
 * inflates the action menu with icon-font icons. On each menu click it maps the fragment's
 * selectedPositions through currentAdapter to document ids and hands them to the fragment's
 * processActionModeSelectedItems. Select-all and select-none instead rewrite the fragment's
 * selection state directly, and destroying the mode resets the fragment's action-mode state.
 */
package com.elvotia.core.submissions;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;

class SelectionActionModeCallback implements ActionMode.Callback {
    final MyDocumentsFragment fragment;

    SelectionActionModeCallback(MyDocumentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // There are two id lists: selectedIds holds every selected document, and selectedDocuments
        // holds only those whose isSaved() is true; the handler receives both.
        ArrayList<Long> selectedDocuments = new ArrayList<>();
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (Integer position : this.fragment.selectedPositions) {
            Document doc = this.fragment.currentAdapter.getItem(position);
            selectedIds.add(doc.getId());
            if (doc.isSaved()) {
                selectedDocuments.add(doc.getId());
            }
        }
        boolean keepActionModeOpen;
        // With nothing selected, the fragment handler is skipped and the result defaults to true,
        // which finishes the mode below.
        if (!selectedIds.isEmpty()) {
            keepActionModeOpen = this.fragment.processActionModeSelectedItems(item, selectedIds, selectedDocuments);
        } else {
            keepActionModeOpen = true;
        }
        int itemId = item.getItemId();
        // Select-all and select-none override whatever the handler returned and force false, so
        // the mode stays open and shows the new selection.
        if (itemId == R.id.menu_my_submissions_actions_select_all) {
            this.fragment.selectedPositions.clear();
            for (Document doc : this.fragment.documents) {
                doc.setSelected(true);
                // Each position comes from indexOf, which returns the first entry in documents
                // equal to doc.
                this.fragment.selectedPositions.add(Integer.valueOf(this.fragment.documents.indexOf(doc)));
                this.fragment.currentAdapter.selectItem(this.fragment.documents.indexOf(doc), true);
            }
            this.fragment.updateActionModeTitle();
            keepActionModeOpen = false;
        } else if (itemId == R.id.menu_my_submissions_actions_select_none) {
            this.fragment.selectedPositions.clear();
            for (Document doc : this.fragment.documents) {
                doc.setSelected(false);
                this.fragment.currentAdapter.selectItem(this.fragment.documents.indexOf(doc), false);
            }
            this.fragment.updateActionModeTitle();
            keepActionModeOpen = false;
        }
        // A true result means the action is complete: the mode is closed, and true is returned to
        // report the click as handled.
        if (keepActionModeOpen) {
            mode.finish();
        }
        return keepActionModeOpen;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(this.fragment.getActivity().getString(R.string.my_submissions_select_submissions));
        this.fragment.getActivity().getMenuInflater().inflate(R.menu.menu_my_submissions_actions, menu);
        setItemIcon(menu, R.id.menu_my_submissions_actions_delete, MaterialIcons.md_delete);
        setItemIcon(menu, R.id.menu_my_submissions_actions_upload, MaterialIcons.md_cloud_upload);
        setItemIcon(menu, R.id.menu_my_submissions_actions_export_json, MaterialIcons.md_file_upload);
        setItemIcon(menu, R.id.menu_my_submissions_actions_select_all, MaterialIcons.md_check_box);
        setItemIcon(menu, R.id.menu_my_submissions_actions_select_none, MaterialIcons.md_check_box_outline_blank);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.fragment.stopActionMode();
        // This flag is cleared after stopActionMode, so the fragment treats no mode as showing
        // from here on.
        this.fragment.actionModeActive = false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu did not change, because it is fully built in
        // onCreateActionMode.
        return false;
    }

    private void setItemIcon(Menu menu, int itemId, Icon icon) {
        // The icon is tinted with app_icon_color and sized for the action bar; itemId must exist
        // in the inflated menu.
        menu.findItem(itemId).setIcon(new IconDrawable(this.fragment.getContext(), icon).colorRes(R.color.app_icon_color).actionBarSize());
    }
}
