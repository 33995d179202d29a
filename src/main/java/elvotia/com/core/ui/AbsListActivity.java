package elvotia.com.core.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import elvotia.com.core.ui.touch.SwipeDismissListViewTouchListener;

/**
 * Generic list or grid view container activity
 * @param <T> the model used on the list
 */
public abstract class AbsListActivity<T> extends BaseActivity {

	protected AbsListView mList;
	protected ListAdapter mAdapter;
	private boolean initialized = false;

	/**
	 * A single listener instance is kept so every initialize call reattaches the same one.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			onListItemClick((AbsListView) adapterView, view, i, l);
		}
	};

	@Override
	public void setContentView(int layoutResID) {
		// initialize runs after every setContentView, so mList always points at the list in the
		// current layout.
		super.setContentView(layoutResID);
		initialize();
	}

	/**
	 * The list item click callback
	 *
	 * @param l        the list view
	 * @param v        the view
	 * @param position the position of the item
	 * @param id       the db id of the item
	 */
	protected void onListItemClick(AbsListView l, View v, int position, long id) {
	}

	/**
	 * Restore this activity's state
	 *
	 * @param state - Bundle with the state to restore
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		ensureDatabaseOpen();

		super.onRestoreInstanceState(state);
	}

	/**
	 * Internal initialization
	 */
	public void initialize() {
		View empty = findViewById(android.R.id.empty);
		mList = (AbsListView) findViewById(android.R.id.list);
		if (mList == null) {
			throw new RuntimeException("Your content must have a ListView or GridView whose id attribute is 'android.R.id.list'");
		}
		if (empty != null) {
			mList.setEmptyView(empty);
		}
		mList.setOnItemClickListener(itemClickListener);
		// On a later setContentView, the adapter already set is moved to the new list. On the
		// first call mAdapter has not been set yet.
		if (initialized) {
			setListAdapter(mAdapter);
		}
		initialized = true;
		if (isSwipeToDismissEnabled()) {
			SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mList,
					new SwipeDismissListViewTouchListener.OnDismissCallback() {
						@Override
						public boolean canDismiss(AbsListView listView, int position) {
							// Every item may be swiped away.
							return true;
						}

						@Override
						public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
							// Positions arrive in descending order, so removing one item does not
							// shift the positions still to be visited.
							for (int i : reverseSortedPositions) {
								@SuppressWarnings("unchecked")
								T item = (T) mAdapter.getItem(i);
								dismissItem(item);
							}
						}
					});
			mList.setOnTouchListener(touchListener);
		}
	}

	/**
	 * Sets the new list adapter
	 *
	 * @param adapter - The new list adapter
	 */
	@SuppressLint("NewApi")
	public void setListAdapter(ListAdapter adapter) {
		// This is synchronized on the activity so mAdapter and the list's adapter are changed
		// together.
		synchronized (this) {
			ensureDatabaseOpen();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}

	/**
	 * Sets the new selection value of the list view
	 *
	 * @param position - The new position
	 */
	public void setSelection(int position) {
		// This needs setContentView to have run first, because mList is null before that.
		mList.setSelection(position);
	}

	/**
	 * The currently selected item ID
	 *
	 * @return the selected item id
	 */
	public long getSelectedItemId() {
		return mList.getSelectedItemId();
	}

	/**
	 * The list in this activity
	 *
	 * @return the list
	 */
	public AbsListView getListView() {
		ensureDatabaseOpen();
		return mList;
	}

	/**
	 * The list adapter in this activity
	 *
	 * @return ListAdapter - The list adapter
	 */
	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * Checks the list; currently does nothing
	 */
	private void ensureDatabaseOpen() {
		if (mList != null) {

		}
	}

	/**
	 * Is swipe to dimiss enabled.
	 *
	 * @return Is sweep to dismiss enabled. If true an additional on touch listener will be set for this list.
	 */
	protected abstract boolean isSwipeToDismissEnabled();

	/**
	 * Method triggered when an item should be dismissed.
	 * Only called if {@linkplain #isSwipeToDismissEnabled()} returns true.
	 */
	protected abstract void dismissItem(T item);
}
