/*
 * Hosts multi-selection of list items in a pager. Page 0 is a SingleListFragment for picking
 * items. When the root list is not a simple list, page 1 is a ListSelectionConfirmFragment for
 * reviewing them. Selections live in selectedItemsByParent, which the review page reads and edits
 * through getSelectedItems. The selection arrives and leaves as comma-separated ids: onCreate
 * parses it from the intent or the saved state, and onSaveInstanceState and onNextStep join it
 * again.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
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
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.edition.fields.complex.relation.gridview.GridModeHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultipleListActivity extends BaseActivity implements View.OnClickListener {

    public static final String IS_DEPENDENT_KEY = "is_dependent_key";
    public static final String SELECTED_LIST_ITEM_IDS_KEY = "selected_list_item_ids";
    public static final String OPEN_CONFIRM_FRAGMENT = "open_confirm_fragment";
    public static final String MAX_LEVEL_KEY = "max_level";

    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;

    private Button leftButton;
    private Button rightButton;

    private long rootListId;
    private int maxLevel;
    private boolean dependent;

    /**
     * This flag decides whether the pager has one page or two, so it must be set before the
     * adapter is created.
     */
    private boolean confirmationEnabled = false;

    /**
     * The map is keyed by parent id and holds the set of selected child ids. For example, ids 12
     * and 13 under parent 4 give {4: {12, 13}}.
     */
    private final Map<Long, Set<Long>> selectedItemsByParent = new HashMap<>();

    /**
     * Update the state of right and left buttons
     */
    private void updateButtons(int position) {
        // There are three states. The first page with review shows Cancel and Next with an eye
        // icon. The first page without review shows only OK. Any other page shows Previous and OK.
        if (position == 0) {
            if (confirmationEnabled) {
                leftButton.setText(R.string.cancel);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_cancel_light), null, null, null);
                rightButton.setText(R.string.next);
                rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_eye_open_light), null);
            } else {
                // The left button is hidden only in this state, and without review the pager has a
                // single page, so no later state needs to show it again.
                leftButton.setVisibility(View.GONE);
                rightButton.setText(R.string.ok);
                rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.navigation_accept_light), null);
            }
        } else {
            leftButton.setText(R.string.previous);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.navigation_back_light), null, null, null);
            rightButton.setText(R.string.ok);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.navigation_accept_light), null);
        }
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Flattens every parent's set into one set, so duplicate ids collapse. The order is not
     * defined.
     */
    public Collection<Long> getSelectedItemIds() {
        final Set<Long> result = new HashSet<>();
        for (Set<Long> itemIds : selectedItemsByParent.values()) {
            result.addAll(itemIds);
        }
        return result;
    }

    public Map<Long, Set<Long>> getSelectedItems() {
        return selectedItemsByParent;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.leftButton) {
            onPreviousStep();
        } else if (id == R.id.rightButton) {
            onNextStep();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("title")) {
            this.setTitle(getIntent().getStringExtra("title"));
        }

        // Missing extras fall back to -1, or to false for dependent. The literal key matches
        // ListSelectionConfirmFragment.ROOT_LIST_ID_KEY.
        rootListId = getIntent().getLongExtra("root_list_id", -1);
        maxLevel = getIntent().getIntExtra(MAX_LEVEL_KEY, -1);
        dependent = getIntent().getBooleanExtra(IS_DEPENDENT_KEY, false);
        Log.d("sdf", rootListId + " " + maxLevel + " " + dependent);

        // retrieve the current value in order to preselect items; after a recreation, the
        // selection saved in onSaveInstanceState
        final String selectedListItemsValueIds = savedInstanceState != null
                ? savedInstanceState.getString(SELECTED_LIST_ITEM_IDS_KEY)
                : getIntent().getStringExtra(SELECTED_LIST_ITEM_IDS_KEY);
        if (selectedListItemsValueIds != null) {
            // For example, "12,13" gives two DAO lookups. A part that is not a number logs a
            // NumberFormatException and is skipped, and an id the DAO does not find is skipped as
            // well.
            final String[] parts = selectedListItemsValueIds.split(",");
            if (parts != null) {
                final BaseDAO<ListItem> listItemDAO = ListItemDAO.getInstance();
                for (String part : parts) {
                    try {
                        ListItem listItem = listItemDAO.findByPrimaryKey(Long.valueOf(part));
                        if (listItem == null) {
                            continue;
                        }
                        // Items are grouped by parent here, which gives the same keys the review
                        // page later toggles against.
                        Long parentId = listItem.getParentId();

                        Set<Long> parentSet = selectedItemsByParent.get(parentId);
                        if (parentSet == null) {
                            parentSet = new HashSet<>();
                            selectedItemsByParent.put(parentId, parentSet);
                        }
                        parentSet.add(listItem.getId());
                    } catch (NumberFormatException nfe) {
                        Crashlytics.logException(nfe);
                    }
                }
            }
        }

        // enable confirmation screen if the list is not a simple list
        confirmationEnabled = !GridModeHelper.isSimpleList(rootListId);

        // The pager starts on page 1 only when review exists and the caller asked for the confirm
        // page.
        final int startPosition;
        if (confirmationEnabled && getIntent().getBooleanExtra(OPEN_CONFIRM_FRAGMENT, false)) {
            startPosition = 1;
        } else {
            startPosition = 0;
        }
        leftButton = (Button) findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);
        rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter is created after confirmationEnabled is final, because getCount reads that
        // flag.
        pagerAdapter = new SelectionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                MultipleListActivity.this.onPageChanged(position);
            }
        });
        // updateButtons is called directly for the starting page instead of relying on the
        // page-change listener.
        viewPager.setCurrentItem(startPosition);

        updateButtons(startPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Collection<Long> selectedItemIds = getSelectedItemIds();
        // An empty selection is saved as null, which onCreate treats the same as having no
        // preselection.
        outState.putString(SELECTED_LIST_ITEM_IDS_KEY,
                selectedItemIds.isEmpty() ? null : StringUtils.join(selectedItemIds, ","));
    }

    /**
     * This method is called every time the user want to move to the next step
     */
    public void onNextStep() {

        int currentItem = getCurrentItem();
        if (confirmationEnabled && currentItem == 0) {
            // instantiateItem returns the existing fragment or creates one. It is refreshed before
            // the page changes, so the review shows the current selection.
            Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentItem + 1);
            if (fragment instanceof ListSelectionConfirmFragment) {
                ((ListSelectionConfirmFragment) fragment).updateDisplay();
            }
            viewPager.setCurrentItem(currentItem + 1);
        } else if (!confirmationEnabled || currentItem == 1) {

            // The ids come from a HashSet, so {12, 13} may be joined as "12,13" or "13,12".
            final String value = StringUtils.join(getSelectedItemIds(), ",");

            Intent result = new Intent();
            result.putExtra(SELECTED_LIST_ITEM_IDS_KEY, StringUtils.safe(value));
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * Called from the pager listener on each page selection. It redraws the newly shown page if it
     * is an UpdatableFragment, then sets the buttons for that page.
     */
    protected void onPageChanged(int position) {
        // retrieve the fragment
        Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, position);
        if (fragment instanceof UpdatableFragment) {
            ((UpdatableFragment) fragment).updateDisplay();
        }
        updateButtons(position);
    }

    /**
     * This method is called every time the user want to move to the previous step
     */
    public void onPreviousStep() {
        final int current = getCurrentItem();
        // On page 1 this returns to the picker and refreshes it. On page 0 it cancels with an
        // empty result intent.
        if (current == 1) {
            viewPager.setCurrentItem(current - 1);
            // retrieve the fragment
            Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, current - 1);
            if (fragment instanceof SingleListFragment) {
                SingleListFragment singleListFragment = (SingleListFragment) fragment;
                singleListFragment.updateDisplay();
            }
        } else if (current == 0) {
            Intent result = new Intent();
            setResult(Activity.RESULT_CANCELED, result);
            finish();
        }
    }

    private class SelectionPagerAdapter extends FragmentPagerAdapter {

        public SelectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 exists only when getCount returns 2, that is, when review is enabled.
            if (position == 1) {
                return ListSelectionConfirmFragment.newInstance(rootListId);
            } else {
                return SingleListFragment.newInstance(rootListId, maxLevel, dependent);
            }

        }

        @Override
        public int getCount() {
            return confirmationEnabled ? 2 : 1;
        }
    }

}
