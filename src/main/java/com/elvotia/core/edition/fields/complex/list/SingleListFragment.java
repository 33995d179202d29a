/*
 * Lets the user browse a tree of list items one level at a time and either pick one item or check
 * several, working against ListItemDAO and a selection map taken from the host activity. Android
 * calls onCreateView before onActivityCreated, so rootView exists when onActivityCreated reads the
 * arguments set by newInstance, binds the views and calls showLevel. showLevel loads a parent's
 * children, marks the selected ones and passes them to displayItems, which installs a new adapter
 * and rebuilds the breadcrumb buttons. Item clicks reach onItemClicked, which descends, finishes
 * the activity with a result or toggles the item in the selection map.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.common.helpers.KeyboardHelper;
import com.elvotia.core.common.helpers.ThreadHelper;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class SingleListFragment extends Fragment implements UpdatableFragment {

    public static final String ROOT_LIST_ID_KEY = "root_list_id";
    public static final String IS_DEPENDENT_KEY = "is_dependent_key";
    public static final String MAX_LEVEL_KEY = "max_level";

    /**
     * When true, breadcrumb buttons for ancestors above the root list item are disabled, so the
     * user cannot climb past the root; when false the buttons keep the enabled state they were
     * inflated with.
     */
    private boolean isDependent;
    /**
     * Deepest level the user may descend to; -1 means no limit, and an item at exactly this level
     * is returned as the activity result when clicked.
     */
    private int maxLevel;
    private EditText filterField;
    private LinearLayout breadcrumbs;
    private RecyclerView recyclerView;
    private Long rootListId;
    private final List<ListItem> breadcrumbItems = new ArrayList<>();
    private ListItemPickerAdapter adapter;
    private View rootView;
    /**
     * Maps a parent item id to the ids of its checked children; read in showLevel, updated in
     * onItemClicked and handed to every adapter, it stays null until onActivityCreated assigns it.
     */
    private Map<Long, Set<Long>> selectedItems = null;
    /**
     * Parent id of the level last requested by showLevel, which updateDisplay redraws; it is -1
     * until the first showLevel call.
     */
    private Long currentParentId = -1L;


    @Override
    public void updateDisplay() {
        // Reloading the level reapplies checked flags from selectedItems to freshly loaded
        // children.
        showLevel(currentParentId);
    }

    /**
     * The three keys written here are read back in onActivityCreated, which falls back to -1 and
     * false when a key is missing.
     */
    public static SingleListFragment newInstance(long rootListId, int maxLevel, boolean isDependent) {
        SingleListFragment fragment = new SingleListFragment();
        Bundle args = new Bundle();
        args.putLong(ROOT_LIST_ID_KEY, rootListId);
        args.putInt(MAX_LEVEL_KEY, maxLevel);
        args.putBoolean(IS_DEPENDENT_KEY, isDependent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the root id and level limit are unknown, so the fragment refuses to
        // start.
        if (args == null) {
            throw new RuntimeException("SingleListFragment opened without any argument passed");
        }
        rootListId = args.getLong(ROOT_LIST_ID_KEY, -1L);
        maxLevel = args.getInt(MAX_LEVEL_KEY, -1);
        isDependent = args.getBoolean(IS_DEPENDENT_KEY, false);

        // rootView was stored by onCreateView, which the fragment lifecycle runs before this
        // method.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.single_list_fragment_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        breadcrumbs = (LinearLayout) rootView.findViewById(R.id.breadcrumbs);
        breadcrumbsHolder = (HorizontalScrollView) rootView.findViewById(R.id.breadcrumbs_holder);

        filterField = (EditText) rootView.findViewById(R.id.filter);
        // The host must be a MultipleListActivity, and the map has to be in place before showLevel
        // looks up selections in it.
        selectedItems = ((MultipleListActivity) getActivity()).getSelectedItems();
        showLevel(rootListId);
        // The watcher is attached after the first showLevel, so the filter clear done by that
        // first rendering never reaches it.
        filterField.addTextChangedListener(filterWatcher);
    }

    /**
     * Loads the children of parentId, checks those listed under parentId in selectedItems, then
     * displays them, or, when the level holds a single child that itself has children and whose
     * level is below maxLevel, skips straight to that child's level. For example, with maxLevel 3,
     * a root whose only child A sits at level 1 and has children opens directly on A's children.
     * currentParentId ends as the deepest level reached.
     */
    private void showLevel(Long parentId) {
        ListItemDAO dao = ListItemDAO.getInstance();
        currentParentId = parentId;

        Set<Long> currentSelectedItems = selectedItems.get(parentId);


        List<ListItem> children = dao.getDirectChildren(parentId);
        if (currentSelectedItems != null) {
            for (Long lId : currentSelectedItems) {
                for (ListItem item : children) {
                    if (lId.equals(item.getId())) {
                        item.setChecked(true);
                        break;
                    }
                }
            }
        }

        // A parent with no children leaves the previous adapter and breadcrumbs on screen, though
        // currentParentId already points at the empty level.
        if (children.isEmpty()) {
            return;
        }
        // Only the one-child case uses this level, so reading it from the first child reads it
        // from that only child.
        int levelOfChild = ListItemDAO.getInstance().getLevel(children.get(0).getId());

        boolean hasOnlyOneChild = children.size() == 1;
        if (ListItemDAO.getInstance().hasDirectChildren(children.get(0).getId())
                && hasOnlyOneChild
                && (maxLevel == -1 || (levelOfChild < maxLevel))) {
            showLevel(children.get(0).getId());
        } else {
            displayItems(children, parentId, currentSelectedItems, false);
        }
    }

    /**
     * depending on the maxLevel specified for this field, opens the children of the clicked item,
     * returns it as the selection or toggles its checked state
     *
     * @param item the clicked item
     */
    public static void onItemClicked(SingleListFragment fragment, ListItem item) {
        if (item == null) {
            return;
        }

        int levelOfItem = ListItemDAO.getInstance().getLevel(item.getId());

        if (ListItemDAO.getInstance().hasDirectChildren(item.getId())
                && (levelOfItem < fragment.maxLevel || fragment.maxLevel == -1)) {
            fragment.showLevel(item.getId());
        } else {
            // With maxLevel 2, a level-2 item is returned here even if it has children, while a
            // level-1 leaf falls through to the toggle branch below.
            if (levelOfItem == fragment.maxLevel) {
                Intent data = new Intent();
                // The result carries the item id as a decimal string.
                data.putExtra("selected_list_item_ids", item.getId().toString());
                fragment.getActivity().setResult(Activity.RESULT_OK, data);
                fragment.getActivity().finish();
            } else {
                ArrayList<Long> selectedKeys = new ArrayList<>();
                for (Long instanceId : fragment.selectedItems.keySet()) {
                    Set<Long> currentSelectedItems = fragment.selectedItems.get(instanceId);
                    if (currentSelectedItems != null) {
                        selectedKeys.addAll(currentSelectedItems);
                    }
                }
                // The new state comes from whether the id appears under any parent in
                // selectedItems, not from the item's own flag.
                item.setChecked(!selectedKeys.contains(item.getId()));
                Long itemParentId = item.getParentId();//Get the parent of this item
                // Selections are filed under the item's parent id, the key showLevel uses when
                // that level is opened again; the set is created on the first check.
                Set<Long> currentSelectedItems = fragment.selectedItems.get(itemParentId);
                //If the item is selected we put it into the selectedItems HashSet
                //We also get any previous selections that may be attached to the parent of the item clicked
                if (item.isChecked()) {
                    if (currentSelectedItems == null) {
                        currentSelectedItems = new HashSet<>();
                        fragment.selectedItems.put(itemParentId, currentSelectedItems);
                    }
                    currentSelectedItems.add(item.getId());
                } else if (currentSelectedItems == null) {
                    // Unchecking with no set for the parent only logs to Crashlytics and leaves
                    // the map unchanged.
                    Crashlytics.logException(new Exception("Try to uncheck a list item that was not checked in the first place !"));
                } else {
                    currentSelectedItems.remove(item.getId());
                }
                // The adapter was given selectedItems when built; a full refresh redraws the row
                // whose check changed.
                fragment.adapter.notifyDataSetChanged();
                KeyboardHelper.hideKeyboard(fragment.getActivity());
            }
        }
    }

    /**
     * The selectedItems parameter shadows the field: it only sets checked flags, and only when
     * non-empty, while the adapter always receives the field's map. Search results hide the
     * breadcrumbs; otherwise the trail is rebuilt from parentId upward and the filter text is
     * cleared.
     */
    private void displayItems(List<ListItem> listItems, Long parentId, Set<Long> selectedItems, Boolean isSearchResult) {
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (ListItem item : listItems) {
                item.setChecked(selectedItems.contains(item.getId()));
            }
        }
        adapter = new ListItemPickerAdapter(listItems, isSearchResult,
                listItem -> onItemClicked(this, listItem), true, this.selectedItems);
        recyclerView.setAdapter(adapter);

        if (isSearchResult) {
            breadcrumbs.setVisibility(View.GONE);
        } else {
            breadcrumbs.setVisibility(View.VISIBLE);
            breadcrumbItems.clear();
            // collectAncestors fills the list deepest first, so the loop below walks it backwards
            // to lay buttons out from the top of the tree down to the current level.
            collectAncestors(parentId);

            boolean passedCurrentIndex = false;
            // For dependent fields the root item marks where enabled buttons start: crumbs before
            // it are disabled, it and those after it are enabled. With trail A > B > C and root B,
            // A is disabled while B and C are enabled.
            ListItem current = ListItemDAO.getInstance().findByPrimaryKey(rootListId);

            // remove existing buttons before rebuilding them
            breadcrumbs.removeAllViews();

            for (int i = breadcrumbItems.size() - 1; i >= 0; i--) {
                final ListItem item = breadcrumbItems.get(i);
                // Inflated without a parent because it is added to breadcrumbs explicitly below.
                Button breadcrumbButton = (AppCompatButton) getActivity().getLayoutInflater().inflate(R.layout.breadcrumb_button, null);
                breadcrumbButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking a crumb reopens that item's level, which rebuilds the trail up
                        // to it.
                        SingleListFragment.this.showLevel(item.getId());
                    }
                });

                breadcrumbButton.setText(item.toString());
                if (current != null) {
                    if (!passedCurrentIndex && item.getId().equals(current.getId())) {
                        passedCurrentIndex = true;
                    }

                    if (isDependent && passedCurrentIndex) {
                        breadcrumbButton.setEnabled(true);
                    } else if (isDependent) {
                        breadcrumbButton.setEnabled(false);
                    }
                }

                breadcrumbs.addView(breadcrumbButton);
            }

            // Posting runs the scroll later on the UI thread instead of while the buttons are
            // still being added.
            breadcrumbs.post(scrollToEndRunnable);
            Timber.i("Breadcrumb: %s", breadcrumbItems.toString());
            filterField.getText().clear();
        }
    }

    /**
     * One runnable instance is reused for every post.
     */
    private final Runnable scrollToEndRunnable = new ScrollToEndTask();

    /**
     * Scrolls the breadcrumbs to their end.
     */
    private class ScrollToEndTask implements Runnable {

        @Override
        public void run() {
            ThreadHelper.rename(ScrollToEndTask.class.getSimpleName());
            breadcrumbsHolder.fullScroll(View.FOCUS_RIGHT);
        }
    }

    /**
     * Assigned in onActivityCreated and scrolled by ScrollToEndTask.
     */
    private HorizontalScrollView breadcrumbsHolder;


    /**
     * Appends the item for parentId, then recurses through parent ids until an item has a null
     * parent id or is not found. For C under B under top-level A, calling with C's id yields [C,
     * B, A].
     */
    private void collectAncestors(Long parentId) {
        ListItem parent = ListItemDAO.getInstance().findByPrimaryKey(parentId);
        if (parent != null) {
            breadcrumbItems.add(parent);
            if (parent.getParentId() != null) {
                collectAncestors(parent.getParentId());
            }
        }
    }

    /**
     * creation of the fragment view
     *
     * @param inflater           layout inflater
     * @param container          parent of the fragment view
     * @param savedInstanceState instance of a saved state
     * @return view of the list fragment picker
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated looks up all child views through it.
        rootView = inflater.inflate(R.layout.single_list_fragment, container, false);
        return rootView;
    }

    /**
     * Here this is the fragment, stored by FragmentSearchTextWatcher so FragmentSearchCallback can
     * reach it.
     */
    private final TextWatcher filterWatcher = new FragmentSearchTextWatcher(this) {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence query, int start, int before, int count) {
            // adapter is null until the first displayItems, so typing before then starts no
            // search; inside this class this is the watcher, not the fragment.
            if (adapter != null) {
                ListItemPickerAdapterKt.debounce(500L, new FragmentSearchCallback(this, query));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * The filter's text watcher; {@link FragmentSearchCallback} reads the fragment from it.
     */
    abstract static class FragmentSearchTextWatcher implements TextWatcher {
        final SingleListFragment fragment;

        FragmentSearchTextWatcher(SingleListFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * An empty query changes nothing on screen. A non-empty query searches the whole tree under
     * rootListId and shows the matches as a flat search result; the empty selection set makes
     * displayItems leave the items' checked flags as loaded.
     */
    static void applyFilter(SingleListFragment fragment, String query) {
        if (!query.isEmpty()) {
            List<ListItem> listItems = ListItemDAO.getInstance().findAllForRootWithQuery(fragment.rootListId, query);
            fragment.displayItems(listItems, fragment.rootListId, Collections.<Long>emptySet(), true);
        }
    }
}
