/*
 * Lets the user pick one item from a tree of list items, drilling down level by level from the
 * root list id passed in the intent, and returns the chosen item's id as the activity result.
 * showChildren loads a parent's direct children, skipping any level that holds a single child with
 * children of its own, and hands them to displayItems. displayItems swaps the adapter, rebuilds
 * the breadcrumb of ancestors and clears the filter. Clicking a row either opens it or, at a leaf
 * or the level limit, marks it checked and finishes with RESULT_OK. The current rows are kept
 * across configuration changes so they are not queried again.
 */
package elvotia.com.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SingleListActivity extends BaseActivity {

	public static final String IS_DEPENDENT_KEY = "is_dependent_key";

	/**
	 * When absent, the root id and max level both default to -1. The selected id is read on input
	 * to reopen at that item's level and is written back in the result.
	 */
	public static final String ROOT_LIST_ID_KEY = "root_list_id";
	public static final String MAX_LEVEL_KEY = "max_level";
	public static final String SELECTED_LIST_ITEM_ID_KEY = "selected_list_item_id";

	private Long rootListId;

	/**
	 * A value of -1 means no depth limit when clicking. Otherwise an item at this level or deeper
	 * is selected instead of opened.
	 */
	private int maxLevel;

	/**
	 * When true, breadcrumb buttons above the root item are disabled, and single-child
	 * auto-descent in showChildren is bounded by maxLevel.
	 */
	private boolean isDependent;

	/**
	 * Holds ancestors from the nearest parent up to the topmost. updateBreadcrumbs walks it
	 * backwards so the buttons read from the top down.
	 */
	private final List<ListItem> breadcrumbItems = new ArrayList<ListItem>();

	/**
	 * makes the breadcrumb scroll to the end so that the last item is
	 * visible in screen width
	 */
	private final Runnable scrollToEnd = new Runnable() {
		@Override
		public void run() {
			breadcrumbScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
			ListItem selectedItem = (ListItem)adapterView.getItemAtPosition(position);
			// If the level lookup fails, level stays 0 and the click goes on as if the item were
			// at level 0.
			int level = 0;
			try {
				level = ListItemDAO.getInstance().getLevel(selectedItem.getId());
			} catch (DAOException e) {
				e.printStackTrace();
			}
			// Opening needs both children and room below the limit. With maxLevel 2, an item at
			// level 1 that has children opens, while one at level 2 is selected.
			if (ListItemDAO.getInstance().hasDirectChildren(selectedItem.getId()) &&
					(level < maxLevel || maxLevel == -1)) {
				showChildren(selectedItem.getId(), null);
			} else {
				// Only the clicked row is left checked, so getCheckedItem finds exactly that row
				// and its id goes back to the caller.
				final int adapterCount = listView.getAdapter().getCount();
				for (int i = 0; i < adapterCount; i++) {
					final ListItem item = (ListItem)adapterView.getItemAtPosition(i);
					item.setChecked(i == position);
				}
				ListItem checkedItem = getCheckedItem();
				if (checkedItem != null) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra(SELECTED_LIST_ITEM_ID_KEY, checkedItem.getId());
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		}
	};

	protected static final String TAG = "SingleListActivity";

	private ListView listView;

	private ArrayAdapter<ListItem> adapter;

	private List<ListItem> displayedItems;

	private LinearLayout breadcrumbLayout;

	private HorizontalScrollView breadcrumbScroll;

	private EditText filterEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_list);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		listView = (ListView)findViewById(R.id.list);
		breadcrumbLayout = (LinearLayout)findViewById(R.id.breadcrumbs);
		breadcrumbScroll = (HorizontalScrollView)findViewById(R.id.breadcrumbs_holder);
		filterEdit = (EditText)findViewById(R.id.filter);

		rootListId = getIntent().getLongExtra(ROOT_LIST_ID_KEY, -1);
		maxLevel = getIntent().getIntExtra(MAX_LEVEL_KEY, -1);
		isDependent = getIntent().getBooleanExtra(IS_DEPENDENT_KEY, false);

		Log.d(TAG, "root id : " + rootListId);
		Log.d(TAG, "max level : " + maxLevel);
		Log.d(TAG, "is dependent : " + isDependent);

		if (getIntent().hasExtra("title")) {
			final String title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
		}

		final long selectedItemId = getIntent().getLongExtra(SELECTED_LIST_ITEM_ID_KEY, -1);

		// After a configuration change, the retained items are reused instead of querying again.
		// The breadcrumb is rebuilt from the first row's parent, and stays empty if the list is
		// empty.
		if (getLastCustomNonConfigurationInstance() != null) {
			displayedItems = (List<ListItem>)getLastCustomNonConfigurationInstance();
			adapter = new SingleListItemAdapter(this, R.layout.listitem_row, displayedItems);
			listView.setAdapter(adapter);
			if (listView.getCount() > 0) {
				updateBreadcrumbs(((ListItem)listView.getItemAtPosition(0)).getParentId());
			}
		} else {
			// Reopens at the selected item's parent so that its siblings are shown with it checked
			// (bold). If the id is not found, nothing is shown.
			if (selectedItemId != -1) {
				// an item is selected, find the level in the structure until
				// we find the selected item
				ListItem item = findItem(selectedItemId);
				if (item != null) {
					showChildren(item.getParentId(), selectedItemId);
				}
			} else {
				// start from the root
				showChildren(rootListId, null);
			}
			// Sets the adapter that displayItems built during showChildren.
			listView.setAdapter(adapter);
		}

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(itemClickListener);
		filterEdit.addTextChangedListener(filterWatcher);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return displayedItems;
	}

	private void updateBreadcrumbs(Long parentId) {
		breadcrumbItems.clear();
		buildBreadcrumb(parentId);
		final ListItem rootListItem = ListItemDAO.getInstance().findByPrimaryKey(rootListId);
		breadcrumbLayout.removeAllViews();
		// once the root item is reached, it and every crumb after it stay clickable
		boolean isClickable = false;
		for (int i = breadcrumbItems.size() - 1; i >= 0; i--) {
			final ListItem crumb = breadcrumbItems.get(i);
			AppCompatButton button = (AppCompatButton)getLayoutInflater().inflate(R.layout.breadcrumb_button, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A crumb lists its own children, moving back up to that level.
					showChildren(crumb.getId(), null);
				}
			});
			button.setText(crumb.toString());
			if (rootListItem != null) {
				if (!isClickable) {
					isClickable = crumb.getId().equals(rootListItem.getId());
				}
				if (isDependent && isClickable) {
					button.setEnabled(true);
				} else if (isDependent) {
					button.setEnabled(false);
				}
			}
			breadcrumbLayout.addView(button);
		}
		// Posted so that the scroll runs after the new buttons are laid out.
		breadcrumbLayout.post(scrollToEnd);
		log("Breadcrumb: " + breadcrumbItems);
	}

	/**
	 * list the direct children of the specified parentId.
	 */
	private void showChildren(final Long parentId, final Long selectedId) {
		final List<ListItem> children = ListItemDAO.getInstance().getDirectChildren(parentId);
		// A lone child that has children of its own is skipped by listing its children instead,
		// recursively. A lone leaf is shown already checked.
		if (children.size() == 1) {
			final ListItem listItem = children.get(0);
			if (ListItemDAO.getInstance().hasDirectChildren(listItem.getId())) {
				if (isDependent) {
					try {
						// In dependent mode, descent stops once the child's level reaches
						// maxLevel, and that child is shown checked. If the level lookup throws,
						// nothing is displayed.
						if (ListItemDAO.getInstance().getLevel(listItem.getId()) < maxLevel)
							showChildren(listItem.getId(), selectedId);
						else {
							listItem.setChecked(true);
							displayItems(children, parentId, true);
						}
					} catch (DAOException e) {
						e.printStackTrace();
					}
				} else {
					showChildren(listItem.getId(), selectedId);
				}
			} else {
				listItem.setChecked(true);
				displayItems(children, parentId, true);
			}
		} else {
			boolean itemChecked = false;
			if (selectedId != null) {
				// make the selected item checked (will be bold)
				for (ListItem item : children) {
					if (item.getId().equals(selectedId)) {
						itemChecked = true;
						item.setChecked(true);
						break;
					}
				}
			}
			displayItems(children, parentId, itemChecked);
		}
	}

	/**
	 * Replaces the adapter rather than updating it. Clearing the text afterwards makes the watcher
	 * filter the new adapter with an empty string.
	 */
	private void displayItems(List<ListItem> items, Long parentId, boolean reset) {
		displayedItems = items;
		adapter = new SingleListItemAdapter(this, R.layout.listitem_row, items);
		listView.setAdapter(adapter);
		updateBreadcrumbs(parentId);
		filterEdit.getText().clear();
	}

	/**
	 * Recurses upward through parent ids, so the list runs from the nearest parent to the topmost.
	 * It stops at a null parent id or at an id that is not found.
	 */
	private void buildBreadcrumb(final Long parentId) {
		ListItem parentItem = ListItemDAO.getInstance().findByPrimaryKey(parentId);
		if (parentItem != null) {
			breadcrumbItems.add(parentItem);
			if (parentItem.getParentId() != null) {
				buildBreadcrumb(parentItem.getParentId());
			}
		}
	}

	/**
	 * Linear scan of the adapter; returns the first checked item, or null when none is checked.
	 */
	private ListItem getCheckedItem() {
		final int count = listView.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final ListItem li = (ListItem)listView.getItemAtPosition(i);
			if (li.isChecked()) {
				return li;
			}
		}
		return null;
	}

	/**
	 * Each row is inflated fresh on every getView call; convertView is not reused.
	 */
	class SingleListItemAdapter extends ArrayAdapter<ListItem> {

		private final int layoutRes;

		public SingleListItemAdapter(Context context, int resource, List<ListItem> objects) {
			super(context, resource, objects);
			layoutRes = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row = getLayoutInflater().inflate(layoutRes, null);
			TextView text = (TextView)row.findViewById(R.id.name);
			ImageView image = (ImageView)row.findViewById(R.id.subLevelIcon);
			android.view.View listColor = row.findViewById(R.id.list_color);
			ImageView listImg = (ImageView)row.findViewById(R.id.list_img);
			final ListItem item = (ListItem)((AdapterView)parent).getItemAtPosition(position);

			// INVISIBLE rather than GONE keeps the arrow's space, so leaf and branch names stay
			// aligned.
			if (!ListItemDAO.getInstance().hasDirectChildren(item.getId())) {
				image.setVisibility(View.INVISIBLE);
			} else {
				image.setVisibility(View.VISIBLE);
				image.setBackgroundResource(R.drawable.navigation_next_item);
			}

			if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
				listImg.setVisibility(View.VISIBLE);
				Picasso.with(getContext()).
						load(new File(item.getImageFile())).
						into(listImg);
			} else {
				listImg.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(item.getColor())) {
				// Color.parseColor accepts forms such as "#RRGGBB" and throws
				// IllegalArgumentException on a string it cannot parse.
				listColor.setBackgroundColor(Color.parseColor(item.getColor()));
			} else {
				listColor.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			text.setText(item.toString());
			if (item.isChecked()) {
				text.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				text.setTypeface(Typeface.DEFAULT);
			}

			return row;
		}
	}

	private ListItem findItem(Long id) {
		return ListItemDAO.getInstance().findByPrimaryKey(id);
	}

	/**
	 * Uses ArrayAdapter's built-in filter on the current adapter, which matches the typed text
	 * against each item's toString.
	 */
	private final TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (adapter != null && adapter.getFilter() != null) {
				adapter.getFilter().filter(s);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
