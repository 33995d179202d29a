/*
 * Shows the activity's advanced search button while the search action view is expanded, and hides
 * it with GONE, freeing its space, when the view collapses.
 */
package com.elvotia.core.submissions;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

class SearchViewExpandListener implements MenuItemCompat.OnActionExpandListener {
    final MyDocumentsActivity activity;

    SearchViewExpandListener(MyDocumentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        this.activity.advancedSearchButton.setVisibility(View.GONE);
        // Returning true in both callbacks lets the expand or collapse go ahead; returning false
        // would block it.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        this.activity.advancedSearchButton.setVisibility(View.VISIBLE);
        return true;
    }
}
