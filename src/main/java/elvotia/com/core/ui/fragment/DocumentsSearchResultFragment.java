/*
 * Lists the documents of a search result. Its action mode adds edit, duplicate and save-locally
 * actions and passes any other menu item to AbstractDocumentsFragment. A tap on a document is
 * handed to SearchResultHelper together with the SEARCH_RESULT tab.
 */
package elvotia.com.core.ui.fragment;

import android.view.MenuItem;

import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.util.DocumentHelper;
import elvotia.com.core.util.SearchResultHelper;

import java.util.List;

/**
 * Fragment that lists the documents of a search result.
 */
public class DocumentsSearchResultFragment extends AbstractDocumentsFragment {

    /* (non-Javadoc)
     * @see elvotia.com.core.ui.fragment.AbstractDocumentsFragment#getActionModeMenuLayout()
     */
    @Override
    protected int getActionModeMenuLayout() {
        return R.menu.documents_searchresult_action_menu;
    }

    /*
     * (non-Javadoc)
     * @see elvotia.com.core.ui.fragment.AbstractDocumentsFragment#processActionModeSelectedItems(android.view.MenuItem, java.util.List, java.util.List)
     */
    @Override
    protected boolean processActionModeSelectedItems(final MenuItem menuItem, final List<Long> documentIds, final List<Long> documentIdsWithErrors) {
        // Returns true for the three actions handled here, and the base class's answer for any
        // other menu item.
        boolean result = true;
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.edit) {
            editDocuments(documentIds);
        } else if (itemId == R.id.menu_copy_item) {
            DocumentHelper.duplicateSubmission(getActivity(), documentIds, false);
        } else if (itemId == R.id.saveLocally) {
            DocumentHelper.saveLocally(getActivity(), documentIds);
        } else {
            result = super.processActionModeSelectedItems(menuItem, documentIds, documentIdsWithErrors);
        }
        return result;
    }

    /**
     * Edits the document(s)
     *
     * @param documentIds : Ids of the document to edit
     */
    private void editDocuments(final List<Long> documentIds) {
        // DocumentHelper.edit always runs; with exactly one id, the single-item EDIT_ITEM action
        // is also performed on that document.
        DocumentHelper.edit(getActivity(), documentIds);
        if (documentIds.size() == 1) {
            ActivityActions.EDIT_ITEM.perform(getActivity(), 10, documentIds.get(0));
        }

    }

    /*
     * (non-Javadoc)
     * @see elvotia.com.core.ui.fragment.AbstractDocumentsFragment#onItemClicked(long)
     */
    @Override
    protected void onItemClicked(final long documentId) {
        // Tapping a result passes its id and the SEARCH_RESULT tab to SearchResultHelper.
        SearchResultHelper.onSearchResultAction(getActivity(), UserDocumentsFragment.DocumentsTabEnum.SEARCH_RESULT, documentId);
    }
}
