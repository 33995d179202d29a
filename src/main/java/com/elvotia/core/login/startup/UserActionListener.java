/*
 * A dialog button listener for a DCMultiUsersFragment, chosen by action code. Code 0 deletes the
 * user at the stored position. Code 1 dismisses the dialog and tells the users RecyclerView
 * adapter that the row at that position changed, so it is rebound. Any other code throws
 * NullPointerException.
 */
package com.elvotia.core.login.startup;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvotia.core.R;

public final class UserActionListener implements DialogInterface.OnClickListener {

	public final int action;
	public final int position;
	public final Object fragment;
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (this.action) {
			case 0:
				((DCMultiUsersFragment) this.fragment).deleteUserAtPosition(position);
			break;
			case 1:
				dialog.dismiss();
				View view = ((DCMultiUsersFragment) this.fragment).getView();
				// Each of the view, list and adapter may be absent, for example once the
				// fragment's view is gone; the refresh is then skipped without error.
				if (view != null) {
					RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_multi_users_users);
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyItemChanged(this.position);
						}
					}
				}
			break;
			default:
				throw new NullPointerException();
		}
	}

	public UserActionListener(int action, int position, Object fragment) {
		this.action = action;
		this.position = position;
		this.fragment = fragment;
	}
}
