/*
 * Handles taps on drawer rows built by DrawerMenuAdapter by reading the menu entry from the row's
 * ViewHolder tag and running that entry's action.
 */
package com.elvotia.core.customisation.menu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.application.BaseApplication;

public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
  private final BaseActivity activity;

  public DrawerItemClickListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
    // Rows with no ViewHolder tag are ignored.
    if (view != null && view.getTag() instanceof DrawerMenuAdapter.ViewHolder) {
      final DrawerMenuAdapter.ViewHolder viewHolder = (DrawerMenuAdapter.ViewHolder) view.getTag();

      final String actionPath = viewHolder.menuEntry.getActionPath();
      // While a background sync is running, a tap on the sync entry shows a notice instead of
      // starting another sync.
      if (BaseApplication.isSyncing() && "/sync".equals(actionPath)) {
        Toast.makeText(activity, R.string.backgroundSynchronizationInProgress, Toast.LENGTH_LONG).show();
      } else if (viewHolder.menuEntry != null && viewHolder.menuEntry.getAction() != null) {
        viewHolder.menuEntry.getAction().perform(activity, viewHolder.menuEntry.getParamsAction());
        activity.closeMenuDrawer();
      }
    }
  }
}
