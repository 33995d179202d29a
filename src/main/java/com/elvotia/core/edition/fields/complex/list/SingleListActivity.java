/*
 * Lets the user walk down a tree of list items one level at a time and returns the id of the
 * chosen item to the caller. The caller passes the root id, a level limit, a dependent flag, an
 * optional preselected id and an optional title as intent extras. showChildren loads a level into
 * a fresh ListItemPickerAdapter through updateAdapter, which also rebuilds the breadcrumb buttons.
 * Item clicks go to onItemSelected, which either descends into the item or finishes with it as the
 * result. Filter text swaps in a flat multi-choice search over the whole root and hides the
 * breadcrumbs, and an empty query goes back to currentParentId.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SingleListActivity extends BaseActivity {

    /**
     * Intent extra holding the root list item id as a long; onCreate falls back to -1 when it is
     * absent.
     */
    public static final String ROOT_LIST_ID_KEY = "root_list_id";

    /**
     * Intent extra for the deepest level the user may descend to; -1, which is also the default,
     * means no limit in onItemSelected.
     */
    public static final String MAX_LEVEL_KEY = "max_level";

    /**
     * Used in both directions: the caller passes the current selection or -1, and the result
     * intent carries the picked item's id.
     */
    public static final String SELECTED_LIST_ITEM_ID_KEY = "selected_list_item_id";

    /**
     * Intent extra for the dependent flag, which limits automatic descent in showChildren and
     * enables breadcrumbs only from the root down.
     */
    public static final String IS_DEPENDENT_KEY = "is_dependent_key";

    /**
     * Bundle key under which currentParentId survives recreation; onCreate reads it back only when
     * a retained adapter exists.
     */
    private static final String CURRENT_PARENT_ID_KEY = "current_parent_id";


    private Long rootListId;
    private int maxLevel;
    private boolean dependent;
    private RecyclerView recyclerView;

    /**
     * Filled leaf first by buildBreadcrumbPath and read in reverse, so the buttons run from the
     * top ancestor down to the current level.
     */
    private final List<ListItem> breadcrumbItems = new ArrayList<>();
    private LinearLayout breadcrumbsLayout;

    /**
     * Posted rather than run directly so the scroll happens after the new breadcrumb buttons are
     * laid out, which keeps the deepest crumb in view.
     */
    private final Runnable scrollToEnd = () -> this.breadcrumbsScroll.fullScroll(View.FOCUS_RIGHT);

    private HorizontalScrollView breadcrumbsScroll;
    private EditText filterEditText;


    /**
     * Keeps the current parent id. Needed after un-match the filter.
     */
    private Long currentParentId = null;

    private final TextWatcher filterWatcher = new SearchTextWatcher(this) {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text typed before the first adapter exists is ignored; otherwise the text goes to
            // debounce together with a callback built from this watcher.
            if (SingleListActivity.this.adapter != null) {
                ListItemPickerAdapterKt.debounce(
                        500L,
                        new ActivitySearchCallback(this, s)
                );
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * The filter's text watcher; {@link ActivitySearchCallback} reads the activity from it.
     */
    abstract static class SearchTextWatcher implements TextWatcher {
        final SingleListActivity activity;

        SearchTextWatcher(SingleListActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Replaced on every level change and every filter, never changed in place;
     * onRetainCustomNonConfigurationInstance hands this instance over across configuration
     * changes.
     */
    private ListItemPickerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);

        if(toolbar != null){

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        recyclerView = (RecyclerView) findViewById(R.id.single_list_fragment_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        breadcrumbsLayout = (LinearLayout) findViewById(R.id.breadcrumbs);
        breadcrumbsScroll = (HorizontalScrollView) findViewById(R.id.breadcrumbs_holder);
        filterEditText = (EditText) findViewById(R.id.filter);
        filterEditText.addTextChangedListener(filterWatcher);


        Intent intent = getIntent();


        rootListId = intent.getLongExtra(ROOT_LIST_ID_KEY, -1L);

        maxLevel = intent.getIntExtra(MAX_LEVEL_KEY, -1);

        dependent = intent.getBooleanExtra(IS_DEPENDENT_KEY, false);

        Timber.d("root id : %d", rootListId);
        Timber.d("max level : %d", maxLevel);
        Timber.d("is dependent : %s", String.valueOf(dependent));

		// set title

        if (intent.hasExtra("title")) {

            String title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {

                setTitle(title);
            }
        }

		// find current selected item

        long selectedListItemId = intent.getLongExtra(SELECTED_LIST_ITEM_ID_KEY, -1L);

        // After a configuration change the retained adapter's items are reused in a new adapter
        // whose clicks reach this activity, and breadcrumbs are rebuilt from the first item's
        // parent. An empty adapter leaves the breadcrumbs blank.
        if (getLastCustomNonConfigurationInstance() != null) {

            ListItemPickerAdapter retained = (ListItemPickerAdapter) getLastCustomNonConfigurationInstance();
            adapter = new ListItemPickerAdapter(retained.getItems(), retained.getWithHierarchy(),
                    item -> SingleListActivity.onItemSelected(this, item), false, Collections.emptyMap());
            recyclerView.setAdapter(adapter);
            // The saved parent id is restored so that clearing the filter after recreation returns
            // to the same level.
            if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_PARENT_ID_KEY)) {
                currentParentId = savedInstanceState.getLong(CURRENT_PARENT_ID_KEY);
            }
            if (adapter.getItemCount() > 0) {

                rebuildBreadcrumbs(((ListItemPickerAdapter) recyclerView.getAdapter()).getItems().get(0).getParentId());
            }

        } else {

            // When the preselected item is readable, the picker opens on its siblings (the
            // children of its parent) with that item pre-checked; otherwise it opens at the root.
            // The -1 default is looked up as well, but the id check then sends it to the root
            // branch.
            ListItem selectedListItem = ListItemDAO.getInstance().findByPrimaryKey(selectedListItemId);
            if (selectedListItemId != -1L && selectedListItem != null && selectedListItem.isReadable()) {

                showChildren(selectedListItem.getParentId(), selectedListItemId);
            } else {

                showChildren(rootListId, null);
            }

            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return adapter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored before a level has been shown, which is why the restore side checks
        // containsKey.
        if (currentParentId != null) {
            outState.putLong(CURRENT_PARENT_ID_KEY, currentParentId);
        }
    }

    /**
     * Recursively appends the item and then its parent until a parent id is null or an id has no
     * row. Example: C under B under A, where A has no parent, gives [C, B, A].
     */
    private void buildBreadcrumbPath(Long itemId) {

        ListItem item = ListItemDAO.getInstance().findByPrimaryKey(itemId);
        if (item != null) {

            breadcrumbItems.add(item);
            if (item.getParentId() != null) {
                buildBreadcrumbPath(item.getParentId());
            }
        }
    }


    /**
     * The adapters' click lambdas call this with the activity. An item is opened when it has
     * children and its level is below maxLevel, or maxLevel is -1; otherwise it becomes the
     * result. Example: with maxLevel 2, an item at level 2 that has children fails 2 < 2, so its
     * id is returned with RESULT_OK and the activity finishes.
     */
    public static void onItemSelected(SingleListActivity activity, ListItem item) {

        if (item != null) {

            int level = ListItemDAO.getInstance().getLevel(item.getId());

            if (ListItemDAO.getInstance().hasDirectChildren(item.getId()) && (level < activity.maxLevel || activity.maxLevel == -1)) {

                activity.showChildren(item.getId(), null);
            } else {

                Intent returnIntent = new Intent();
                returnIntent.putExtra(SELECTED_LIST_ITEM_ID_KEY, item.getId());
                activity.setResult(RESULT_OK, returnIntent);
                activity.finish();
            }
        }
    }

    /**
     * Records itemId as currentParentId before anything else, so the filter can come back to this
     * level. A lone child is never shown on its own level. If it has children, the method recurses
     * into it, in dependent mode only while its level is below maxLevel; otherwise it is shown
     * pre-checked. initialSelectedId passes through the recursion and is applied only at a level
     * with zero or several children.
     */
    private void showChildren(Long itemId, Long initialSelectedId) {

        currentParentId = itemId;
        final List<ListItem> children = ListItemDAO.getInstance().getDirectChildren(itemId);

        if (children.size() == 1) { // single choice case


            ListItem theChild = children.get(0);

            if (ListItemDAO.getInstance().hasDirectChildren(theChild.getId())) { // has children

                if (dependent) {

                    if (ListItemDAO.getInstance().getLevel(theChild.getId()) < maxLevel) {

                        showChildren(theChild.getId(), initialSelectedId);
                    } else {

                        theChild.setChecked(true);
                        updateAdapter(children, itemId, false);
                    }
                } else {

                    showChildren(theChild.getId(), initialSelectedId);
                }

            } else { // no children

                theChild.setChecked(true);
                updateAdapter(children, itemId, false);
            }

        } else { // multiple choice or no choice

            // An empty child list also lands here and produces an empty adapter.
            if (initialSelectedId != null) {
                for (ListItem child : children) {
                    if (child.getId().equals(initialSelectedId)) {
                        child.setChecked(true);
                        break;
                    }
                }
            }

            updateAdapter(children, itemId, false);
        }
    }

    /**
     * Rebuilds one button per item on the path from the top ancestor down to listItemId; each
     * button reopens that item's children.
     */
    private void rebuildBreadcrumbs(Long listItemId) {

        breadcrumbItems.clear();
        buildBreadcrumbPath(listItemId);

        ListItem root = ListItemDAO.getInstance().findByPrimaryKey(rootListId);

        breadcrumbsLayout.removeAllViews();

        boolean rootReached = false;

        for (int i = breadcrumbItems.size() - 1; i >= 0; i--) {

            final ListItem item = breadcrumbItems.get(i);

            Button button = (AppCompatButton) getLayoutInflater().inflate(R.layout.breadcrumb_button, null);
            button.setOnClickListener(v -> showChildren(item.getId(), null));
            button.setText(item.toString());

            if (root != null) {

                // Once the root is met in the top-down walk, the root and every deeper crumb count
                // as reached.
                if (!rootReached && item.getId().equals(root.getId())) {
                    rootReached = true;
                }

                // Only dependent mode changes the enabled state: ancestors above the configured
                // root are disabled so the user cannot climb past it. When the root row is not
                // found, or in non-dependent mode, buttons keep the layout's default state.
                if (dependent && rootReached) {
                    button.setEnabled(true);
                } else if (dependent) {
                    button.setEnabled(false);
                }
            }

            breadcrumbsLayout.addView(button);
        }

        breadcrumbsLayout.post(scrollToEnd);

        Timber.i("Breadcrumb: %s", breadcrumbItems.toString());
    }


    /**
     * isMultiChoice is also the adapter's second argument. It is true only for filter results,
     * which hide the breadcrumbs and keep the typed query; a normal level shows the breadcrumbs
     * for parentListItemId and empties the filter.
     */
    private void updateAdapter(List<ListItem> items, Long parentListItemId, Boolean isMultiChoice) {

        adapter = new ListItemPickerAdapter(
                items,
                isMultiChoice,
                item -> SingleListActivity.onItemSelected(this, item),
                false,
                Collections.emptyMap()
        );

        recyclerView.setAdapter(adapter);
        if (isMultiChoice) {

            breadcrumbsLayout.setVisibility(View.GONE);

        } else {

            breadcrumbsLayout.setVisibility(View.VISIBLE);
            rebuildBreadcrumbs(parentListItemId);

            // reset the filter
            filterEditText.getText().clear();
        }
    }


    /**
     * An empty query restores the level held in currentParentId. Any other text searches the whole
     * tree under rootListId and shows the hits as one flat multi-choice list, with the breadcrumbs
     * hidden.
     */
    static void applyFilter(SingleListActivity activity, String query) {

        if (query.isEmpty()) {

            activity.showChildren(activity.currentParentId, null);
        } else {

            List<ListItem> filteredItems =
                    ListItemDAO.getInstance().findAllForRootWithQuery(activity.rootListId, query);

            activity.updateAdapter(filteredItems, activity.rootListId,true);
        }
    }
}
