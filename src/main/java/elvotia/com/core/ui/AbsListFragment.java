package elvotia.com.core.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import elvotia.com.core.ui.touch.SwipeDismissListViewTouchListener;

/**
 * Generic list or grid view container fragment
 * @param <T> the model used on the list
 */
public abstract class AbsListFragment<T> extends Fragment {

	protected AbsListView mList;
	protected ListAdapter mAdapter;
	
	private boolean initialized = false;

	private final Handler handler = new Handler();

	private final Runnable focusRunnable = new Runnable() {

		@Override
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			onListItemClick((AbsListView) adapterView, view, i, l);
		}
	};

	/**
	 * The list item click callback
	 * @param v View
	 * @param position the position of the item
	 * @param id the db id of the item
	 */
	protected void onListItemClick(AbsListView l, View v, int position, long id) {
	}
	
	/**
	 * Inits the List view
	 * @param view the view to use
	 */
	public void initialize(View view) {
		// The subclass must call this with its inflated view before using any list method. Until
		// then mList is null.
		View empty = view.findViewById(android.R.id.empty);
		mList = (AbsListView) view.findViewById(android.R.id.list);		
		if (mList == null) {
			throw new RuntimeException("Your content must have a ListView or GridView whose id attribute is 'android.R.id.list'");
		}
		if (empty != null) {	    
			mList.setEmptyView(empty);	    
		}
		mList.setOnItemClickListener(itemClickListener);
		// A later call moves the adapter already set onto the new list. On the first call mAdapter
		// has not been set yet.
		if (initialized) {
			setListAdapter(mAdapter);	    
		}
		initialized = true;
		if (isSwipeToDismissEnabled()) {
			SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mList,
					new SwipeDismissListViewTouchListener.OnDismissCallback() {
						@Override
						public boolean canDismiss(AbsListView listView, int position) {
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
	 * @param adapter ListAdapter
	 */
	@SuppressLint("NewApi")
	public void setListAdapter(ListAdapter adapter) {
		// This is synchronized on the fragment so mAdapter and the list's adapter are changed
		// together.
		synchronized (this) {			
		    ensureList();
		    mAdapter = adapter;
		    // AbsListView.setAdapter does not exist before Honeycomb. There, only ListView and
		    // GridView get the adapter. Any other AbsListView keeps none.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    	mList.setAdapter(adapter);
		    } else {
		    	if (mList instanceof ListView) {
		    		((ListView)mList).setAdapter(adapter);
		    	} else if (mList instanceof GridView) {
		    		((GridView)mList).setAdapter(adapter);
		    	}
		    }
		}
	}

	/**
	 * Sets the new selection value of the list view
	 * @param position int
	 */
	public void setSelection(int position) {
		// This needs initialize to have run first.
		mList.setSelection(position);
	}

	/**
	 * The currently selected item ID
	 * @return long
	 */
	public long getSelectedItemId() {
		return mList.getSelectedItemId();
	}

	/**
	 * The list in this fragment
	 * @return ListView
	 */
	public AbsListView getListView() {
		ensureList();
		return mList;
	}

	/**
	 * The list adapter in this fragment
	 * @return ListAdapter
	 */
	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	private void ensureList() {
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
