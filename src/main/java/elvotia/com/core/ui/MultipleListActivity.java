/*
 * Runs a two-page selection flow over a list tree and returns the chosen list item ids,
 * comma-joined, to the caller. Page 0 is a SingleListFragment for picking items and page 1 is a
 * ListSelectionConfirmFragment. Both pages reach the shared selection through getSelectedItems and
 * getSelectedItemIds. The selection is seeded from saved state or the intent, grouped by each
 * item's parent id, and saved again as a comma-joined string on rotation. The left and right
 * buttons drive onPreviousStep and onNextStep, and their labels follow the current page and
 * whether the root list is a tree.
 */
package elvotia.com.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.ui.fragment.ListSelectionConfirmFragment;
import elvotia.com.core.ui.fragment.SingleListFragment;
import elvotia.com.core.ui.fragment.UpdatableFragment;
import elvotia.com.core.util.GridModeHelper;
import elvotia.com.core.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultipleListActivity extends BaseActivity implements View.OnClickListener {
	public static final String IS_DEPENDENT_KEY = "is_dependent_key";
	public static final String MAX_LEVEL_KEY = "max_level";
	public static final String SELECTED_LIST_ITEM_IDS_KEY= "selected_list_item_ids";
	public static final String OPEN_CONFIRM_FRAGMENT = "open_confirm_fragment";
	protected static final String TAG = "MultipleListActivity";

	private long rootListId;
	private boolean isTreeMode = false;
	private int maxLevel;
	private boolean isDependent;
	/**
	 * Selected item ids keyed by their parent's id, so each parent level keeps its own set; for
	 * example, items 7 and 8 under parent 5 give {5: {7, 8}}.
	 */
	private final Map<Long, Set<Long>> selectedItemsByParent = new HashMap<>();

	private FragmentPagerAdapter pagerAdapter;
	private Button leftButton;
	private Button rightButton;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.multiple_list);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);

		if (toolbar != null) {
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayShowTitleEnabled(true);

			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (getIntent().hasExtra("title")) {
			setTitle(getIntent().getStringExtra("title"));
		}

		rootListId = getIntent().getLongExtra("root_list_id", -1);
		maxLevel = getIntent().getIntExtra(MAX_LEVEL_KEY, -1);
		isDependent = getIntent().getBooleanExtra(IS_DEPENDENT_KEY, false);

		Log.d("sdf", rootListId+ " "+maxLevel+" "+isDependent);

		// Saved state takes priority whenever it exists, even if it holds no ids, so after a
		// restore the intent's initial selection is never reread.
		String selectedListItemIds = savedState != null
				? savedState.getString(SELECTED_LIST_ITEM_IDS_KEY)
				: getIntent().getStringExtra(SELECTED_LIST_ITEM_IDS_KEY);

		if (selectedListItemIds != null) {
			String[] ids = selectedListItemIds.split(",");

			if (ids != null) {
				ListItemDAO dao = ListItemDAO.getInstance();

				// Each id is looked up so it can be filed under its parent; for example, "12,15"
				// loads items 12 and 15 and adds each to its parent's set.
				for (String id : ids) {
					try {
						ListItem item = dao.findByPrimaryKey(Long.valueOf(id));
						Long parentId = item.getParentId();

						Set<Long> selectedIds = selectedItemsByParent.get(parentId);
						if (selectedIds == null) {
							selectedIds = new HashSet<>();
							selectedItemsByParent.put(parentId, selectedIds);
						}
						selectedIds.add(item.getId());

					} catch (NumberFormatException ignored) {
						// A non-numeric entry is reported and skipped, and the rest of the ids are
						// still loaded.
						Crashlytics.logException(ignored);
					}
				}
			}
		}

		// Tree mode decides whether page 0 offers a Next step to the confirm page or finishes
		// directly with OK.
		isTreeMode = !GridModeHelper.isSimpleList(rootListId);
		int currentFragment = 0;

		boolean shouldOpenConfirm = getIntent().getBooleanExtra(OPEN_CONFIRM_FRAGMENT, false);
		if (shouldOpenConfirm) {
			currentFragment = 1;
		}

		leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		pagerAdapter = new ListPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				onPageChanged(page);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// The buttons are set directly because the page listener is only relied on for later page
		// changes.
		viewPager.setCurrentItem(currentFragment);

		updateButtons(currentFragment);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty selection is stored as null, so on restore no ids are parsed and the map stays
		// empty.
		Collection<Long> selectedItemIds = getSelectedItemIds();
		outState.putString(SELECTED_LIST_ITEM_IDS_KEY,
				selectedItemIds.isEmpty() ? null : StringUtils.join(selectedItemIds, ","));
	}

	protected void onPageChanged(int page) {
		// instantiateItem returns the pager's existing fragment for this page, or one built by
		// getItem, so the visible page can refresh from the current selection.
		Fragment fr = (Fragment) pagerAdapter.instantiateItem(viewPager, page);
		if (fr instanceof UpdatableFragment) {
			((UpdatableFragment) fr).updateDisplay();
		}
		updateButtons(page);
	}

	/**
	 * Page 0 shows Cancel/Next in tree mode, or only OK for a simple list, and any other page
	 * shows Previous/OK.
	 */
	private void updateButtons(int page) {
		switch (page) {
		case 0:
			if (isTreeMode) {
				leftButton.setText(R.string.cancel);
				leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_cancel_light), null, null, null);
				rightButton.setText(R.string.next);
				rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_eye_open_light), null);

			} else {
				leftButton.setVisibility(View.GONE);
				rightButton.setText(R.string.ok);
				rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.navigation_accept_light), null);
			}
			break;

		default:
			leftButton.setText(R.string.previous);
			leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_back_light), null, null, null);
			rightButton.setText(R.string.ok);
			rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.navigation_accept_light), null);
			break;
		}
	}

	public int getCurrentItem() {
		return viewPager.getCurrentItem();
	}

	/**
	 * On page 1 it moves back to the list and refreshes it; on page 0 it cancels the activity with
	 * an empty result.
	 */
	public void onPreviousStep() {
		int step = getCurrentItem();
		if (step == 1) {
			viewPager.setCurrentItem(step - 1);

			Fragment fr = (Fragment) pagerAdapter.instantiateItem(viewPager, step - 1);
			if (fr instanceof SingleListFragment) {
				((SingleListFragment) fr).updateDisplay();
			}

		} else if (step == 0) {
			setResult(BaseActivity.RESULT_CANCELED, new Intent());
			finish();
		}
	}

	/**
	 * In tree mode page 0 refreshes the confirm page before moving to it. A simple list on any
	 * page, or a tree on page 1, finishes with the joined ids, for example "7,8".
	 */
	public void onNextStep() {
		int step = getCurrentItem();
		if (isTreeMode && step == 0) {
			Fragment fr = (Fragment) pagerAdapter.instantiateItem(viewPager, step + 1);
			if (fr instanceof ListSelectionConfirmFragment) {
				((ListSelectionConfirmFragment) fr).updateDisplay();
			}
			viewPager.setCurrentItem(step + 1);

		} else if (!isTreeMode || step == 1) {
			Collection<Long> selectedItemIds = getSelectedItemIds();
			String mergedItemIds = StringUtils.join(selectedItemIds, ",");

			Intent result = new Intent();
			// StringUtils.safe is applied to the joined string so the extra is always set even
			// when nothing was chosen.
			result.putExtra(SELECTED_LIST_ITEM_IDS_KEY, StringUtils.safe(mergedItemIds));
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.leftButton) {
			onPreviousStep();

		} else if (vId == R.id.rightButton) {
			onNextStep();
		}
	}

	/**
	 * Exactly two pages: position 1 is the confirmation page and every other position builds the
	 * list page from the root id, level limit and dependent flag.
	 */
	private class ListPagerAdapter extends FragmentPagerAdapter {
		public ListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fr;
			switch (pos) {
			case 1:
				fr = ListSelectionConfirmFragment.newInstance(rootListId);
				break;
			default:
				fr = SingleListFragment.newInstance(rootListId, maxLevel, isDependent);
				break;
			}
			return fr;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	/**
	 * The per-parent sets are flattened into a new set, so an id held under two parents appears
	 * once; {5: {7, 8}, 9: {8}} yields {7, 8}.
	 */
	public Collection<Long> getSelectedItemIds() {
		Set<Long> selectedIds = new HashSet<>();
		for (Set<Long> itemIds : selectedItemsByParent.values()) {
			selectedIds.addAll(itemIds);
		}
		return selectedIds;
	}

	/**
	 * The map itself is returned, not a copy, so changes made through it change what is saved and
	 * returned as the result.
	 */
	public Map<Long, Set<Long>> getSelectedItems() {
		return selectedItemsByParent;
	}
}
