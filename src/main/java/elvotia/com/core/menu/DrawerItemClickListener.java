/*
 * Handles taps on drawer menu rows. While a background sync runs, it only shows a message.
 * Otherwise it runs the tapped entry's action with the activity and the entry's params, then
 * closes the drawer.
 */
package elvotia.com.core.menu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.ui.adapters.DrawerMenuAdapter.ViewHolder;

public class DrawerItemClickListener implements OnItemClickListener {

    private final BaseActivity activity;


    public DrawerItemClickListener(final BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // During a sync no action runs and the drawer stays open; the user only sees the long
        // toast.
        if (BaseApplication.isSyncing()) {
            Toast.makeText(activity, R.string.backgroundSynchronizationInProgress, Toast.LENGTH_LONG).show();
        } else {
            // Rows whose tag is not a ViewHolder, or whose entry or action is null, are ignored,
            // and the drawer stays open.
            if (view == null || !(view.getTag() instanceof ViewHolder)) {
                return;
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder.menuEntry == null || (holder.menuEntry).getAction() == null) {
                return;
            }

            holder.menuEntry.getAction().perform(activity, holder.menuEntry.getParams());
            activity.closeMenuDrawer();
        }

    }
}
