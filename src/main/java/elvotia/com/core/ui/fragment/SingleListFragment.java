package elvotia.com.core.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.ui.MultipleListActivity;
import elvotia.com.core.util.KeyboardHelper;
import elvotia.com.core.util.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Fragment allowing to navigate a list. The page handles the breadcrumbs, the on click item navigation.
 */
public class SingleListFragment extends Fragment implements UpdatableFragment {

    public static final String ROOT_LIST_ID_KEY = "root_list_id";
    public static final String MAX_LEVEL_KEY = "max_level";
    public static final String IS_DEPENDENT_KEY = "is_dependent_key";

    protected static final String TAG = "MultipleListActivity";

    private ListView listView;
    private LinearLayout breadcrumbsLayout;
    private HorizontalScrollView breadcrumbsScroll;
    private EditText filterField;

    private ArrayAdapter<ListItem> adapter;
    private final List<ListItem> path = new ArrayList<>();

    // Items selected
    private Map<Long, Set<Long>> selectedItems = null;

    /*
     * Arguments
     */
    private Long rootListId;
    private int maxLevel;

    private boolean activityCreated = false;
    private View rootView;
    private boolean isDependent;

    // Keep track of the current list id, so that updateDisplay can show it again
    private Long currentListId = -1L;


    // Runnable responsible for scrolling the list of breadcrumbs
    private final Runnable scrollToEnd = new Runnable() {
        @Override
        public void run() {
            ThreadHelper.rename(getClass().getSimpleName());
            breadcrumbsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ListItem item = (ListItem) parent.getItemAtPosition(position);

            // Fetch the level of the current item to know if we need to show its children (if it has any)
            // or not
            int itemLevel = 0;
            try {
                // If the level lookup fails, the item is treated as level 0, which decides the
                // branches below.
                itemLevel = ListItemDAO.getInstance().getLevel(item.getId());
            } catch (DAOException e) {
                e.printStackTrace();
            }

            // Case where we selected a list item that possesses children -> we show these children
            if (ListItemDAO.getInstance().hasDirectChildren(item.getId())
                    && (maxLevel == -1 || itemLevel < maxLevel)) {
                showList(item.getId());
            // Case where the item selected is the last level, no need to show children, we select it
            } else if (itemLevel == maxLevel) {
                Intent data = new Intent();
                data.putExtra("selected_list_item_ids", item.getId().toString());

                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            // Case where there is no way to navigate further into descendents -> we (un)check the item
            } else {

                // Checked leaves are stored in selectedItems under their parent's id, so each
                // parent holds one set of checked children.
                item.setChecked(!item.isChecked());

                Long parentId = item.getParentId();
                Set<Long> parentSet = selectedItems.get(parentId);

                if (item.isChecked()) {
                    // On the last level, the selected items are added in the parent's set
                    if (parentSet == null) {
                        parentSet = new HashSet<>();
                        selectedItems.put(parentId, parentSet);
                    }
                    parentSet.add(item.getId());
                } else {
                    if (parentSet == null) {
                        // That better never happen..
                        Crashlytics.logException(new Exception("Try to uncheck a list item that was not checked in the first place !"));
                    } else {
                        parentSet.remove(item.getId());
                    }
                }

                // Notifying the data change redraws every row, so checkmarks and the children counters on
                // parent rows show the new selection.
                adapter.notifyDataSetChanged();
                KeyboardHelper.hideKeyboard(getActivity());
            }

        }
    };


    private final TextWatcher filterWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The adapter is only created in displayList, so text typed before the first list is
            // shown does nothing.
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Creates a new fragment for the given parameters.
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

    /**
     * Creates the view of the fragment
     *
     * @param inflater           The inflater
     * @param container          The container
     * @param savedInstanceState The instance's state
     * @return The view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.single_list_fragment, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityCreated = true;

        setupViews(savedInstanceState);

    }


    private void setupViews(Bundle savedState) {

        Bundle bundle = getArguments();
        if( bundle != null ) {
            rootListId = bundle.getLong(ROOT_LIST_ID_KEY, -1);
            maxLevel = bundle.getInt(MAX_LEVEL_KEY, -1);
            isDependent = bundle.getBoolean(IS_DEPENDENT_KEY, false);
        } else {
            throw new RuntimeException("SingleListFragment opened without any argument passed");
        }

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        breadcrumbsLayout = (LinearLayout) rootView.findViewById(R.id.breadcrumbs);
        breadcrumbsScroll = (HorizontalScrollView) rootView.findViewById(R.id.breadcrumbs_holder);

        // Fetching the filter
        filterField = (EditText) rootView.findViewById(R.id.filter);

        // Restore the state of the selection
        selectedItems = ((MultipleListActivity) getActivity()).getSelectedItems();

        // Opening the root of the hierarchy
        showList(rootListId);

        // Re-init adapter
        listView.setAdapter(adapter);

        filterField.addTextChangedListener(filterWatcher);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(itemClickListener);
    }

    private void showList(Long parentid) {

        final ListItemDAO dao = ListItemDAO.getInstance();
        // This is set on every recursive call, so it ends up holding the list actually shown after
        // any automatic descent.
        this.currentListId = parentid;

        //Mark already selected source items (if there are some)
        Set<Long> prevSelectedItems = selectedItems.get(parentid);
        boolean hasSelectedItem = false;

        // Checks are applied to freshly loaded items, so every call rebuilds the checked state
        // from selectedItems.
        final List<ListItem> items = dao.getDirectChildren(parentid);

        if (prevSelectedItems != null) {
            // We mark the items as checked
            for (Long itemId : prevSelectedItems) {
                for (ListItem item : items) {
                    if (itemId.equals(item.getId())) {
                        item.setChecked(true);
                        hasSelectedItem = true;
                        break;
                    }
                }
            }
        }

        // If the list only holds one element that has children then we don't have to show it
        // We have to go on by showing the children
        if (!items.isEmpty()) {

            try {
                final int itemLevel = dao.getLevel(items.get(0).getId());

                if (ListItemDAO.getInstance().hasDirectChildren(items.get(0).getId())
                        && items.size() == 1 && (maxLevel == -1 || itemLevel < maxLevel)) {
                    showList(items.get(0).getId());
                } else {
                    displayList(parentid, items, prevSelectedItems, hasSelectedItem);
                }
            } catch (DAOException e) {
                // On a DAO failure the screen keeps showing the previous list.
                Timber.e(e);
            }
        }
    }

    private void updateBreadcrumbs(final Long parentid) {

        path.clear();
        // buildPath fills path from the current item upwards, so index 0 is the deepest crumb. The
        // loop below walks it in reverse to show the top first.
        buildPath(parentid);
        // Root of the allowed path
        final ListItem root = ListItemDAO.getInstance().findByPrimaryKey(this.rootListId);

        breadcrumbsLayout.removeAllViews();

        boolean firstElementReached = false;

        // Show the path from the top in order to facilitate the navigation
        for (int i = path.size() - 1; i >= 0; --i) {

            final ListItem crumb = path.get(i);

            // The button is inflated without a parent, so its layout params are set explicitly
            // below.
            final AppCompatButton button = (AppCompatButton) getLayoutInflater(null).inflate(R.layout.breadcrumb_button, null);

            final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            button.setLayoutParams(buttonParams);

            button.setMaxLines(2);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showList(crumb.getId());
                }
            });

            button.setText(crumb.toString());

            // Only dependent lists change the enabled state. Crumbs above the root stay disabled,
            // and the root and everything below it stay enabled. If the root cannot be found, all
            // crumbs keep their default state.
            if( root != null ) {
                // Breadcrumbs from the root onwards stay enabled for dependent lists
                if( !firstElementReached && crumb.getId().equals(root.getId()) ) {
                    firstElementReached = true;
                }

                if( isDependent && firstElementReached) {
                    button.setEnabled(true);
                } else if( isDependent) {
                    // Disable the breadcrumbs above the root
                    button.setEnabled(false);
                }
            }

            breadcrumbsLayout.addView(button);
        }

        // The scroll is posted so it runs after the new buttons have been laid out. Otherwise the
        // scroll width would still be the old one.
        breadcrumbsLayout.post(scrollToEnd);
    }

	/*
	 * Display the list.
	 */

    private void displayList(final Long parentid, final List<ListItem> items, final Set<Long> prevSelectedItems, final boolean hasSelectedItem) {
        // Apply the previously selected items, if there are some
        if (prevSelectedItems != null && !prevSelectedItems.isEmpty()) {
            for (ListItem item : items) {
                item.setChecked(prevSelectedItems.contains(item.getId()));
            }
        }

        // Re-init adapter
        adapter = new SingleListItemAdapter(getActivity(), R.layout.multiple_list_item, items);
        listView.setAdapter(adapter);
        updateBreadcrumbs(parentid);

        // Clearing the text fires onTextChanged, which runs the filter on the new adapter with an
        // empty query and so shows all items.
        filterField.getText().clear();

    }

    /**
     * Walks up the parents until an id is not found or an item has no parent id. Each ancestor is
     * appended after its child.
     */
    private void buildPath(Long parentId) {
        // Get parent from parentId
        ListItem parent = ListItemDAO.getInstance().findByPrimaryKey(parentId);

        if (parent != null) {
            path.add(parent);
            if (parent.getParentId() != null) {
                buildPath(parent.getParentId());
            }
        }
    }


    /**
     * The list is reloaded from the DAO, so changes made elsewhere to the selection or to the
     * items show up.
     */
    @Override
    public void updateDisplay() {
        // We simply ask to show the list which has been set as the current list that should be shown
        showList(currentListId);
    }

    class SingleListItemAdapter extends ArrayAdapter<ListItem> {
        private final int layoutResId;

        public SingleListItemAdapter(Context context, int layoutId, List<ListItem> objects) {
            super(context, layoutId, objects);
            this.layoutResId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = getActivity().getLayoutInflater().inflate(layoutResId, null);

            final TextView itemText = (TextView) rowView.findViewById(R.id.text);
            final ImageView displayChildrenImage = (ImageView) rowView.findViewById(R.id.displayChildrenImage);
            final TextView selectedChildrenText = (TextView) rowView.findViewById(R.id.numberOfSelectedChildren);
            final CheckedTextView radio = (CheckedTextView) rowView.findViewById(R.id.radio);
            View list_color = rowView.findViewById(R.id.list_color);
            final ImageView listImg = (ImageView) rowView.findViewById(R.id.list_img);

            final ListItem item = (ListItem) ((AdapterView) parent).getItemAtPosition(position);

            final LinearLayout layoutValue = (LinearLayout) rowView.findViewById(R.id.layout_value);

            itemText.setText(item.toString());

            if (!TextUtils.isEmpty(item.getUrl())) {
                itemText.setTextColor(Color.BLUE);
            } else {
                itemText.setTextColor(Color.BLACK);
            }

            if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
                listImg.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(new File(item.getImageFile())).into(listImg);
            } else {
                listImg.setVisibility(View.GONE);
            }

            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, such
            // as anything other than "#RRGGBB" or a named color.
            if (!TextUtils.isEmpty(item.getColor()))
                list_color.setBackgroundColor(Color.parseColor(item.getColor()));
            else
                list_color.setBackgroundColor(getResources().getColor(R.color.transparent));

            // If there are sub children then we show the navigation arrow otherwise we don't show it.
            if (ListItemDAO.getInstance().getDirectChildren(item.getId()).size() > 0) {
                radio.setVisibility(View.INVISIBLE);
                displayChildrenImage.setVisibility(View.VISIBLE);

                // We display the number of selected items we have under this item
                List<ListItem> children = ListItemDAO.getInstance().loadListRecursive(item.getId());

                // Checked leaves are stored under their parent's id, so the item's own key and
                // every descendant's key must be summed. For example, if A has 1 checked leaf
                // directly under it, and child B has 2, the total is 3.
                List<Long> allIds = new ArrayList<>(children.size() + 1);
                allIds.add(item.getId());
                for (ListItem i : children) {
                    allIds.add(i.getId());
                }

                int totalChecked = 0;
                for (Long id : allIds) {
                    if (selectedItems.containsKey(id)) {
                        Set<Long> checkedIds = selectedItems.get(id);
                        totalChecked = totalChecked + (checkedIds == null ? 0 : checkedIds.size());
                    }
                }
                selectedChildrenText.setText("" + totalChecked);
                selectedChildrenText.setVisibility(totalChecked > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            else {
                // Leaf labels may wrap onto several lines and are ellipsized at the end instead of
                // scrolling sideways.
                radio.setEllipsize(TextUtils.TruncateAt.END);
                radio.setHorizontallyScrolling(false);
                radio.setSingleLine(false);
                radio.setChecked(item.isChecked());
                radio.setVisibility(View.VISIBLE);
                displayChildrenImage.setVisibility(View.INVISIBLE);
                selectedChildrenText.setVisibility(View.GONE);
            }

            return rowView;
        }
    }
}
