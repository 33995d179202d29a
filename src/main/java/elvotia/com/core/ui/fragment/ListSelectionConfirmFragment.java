package elvotia.com.core.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elvotia.com.core.R;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.ui.MultipleListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Review screen that lists the selected items grouped under the path of their parent. It reads the
 * selection map from the host MultipleListActivity, and tapping a row edits that same map.
 */
public class ListSelectionConfirmFragment extends Fragment implements UpdatableFragment {

    public static final String ROOT_LIST_ID_KEY = "root_list_id";

    /**
     * The tag of this class, used for Log
     */
    protected final static String TAG = ListSelectionConfirmFragment.class.getSimpleName();

    /**
     * The root layout that contains all the items
     */
    private ViewGroup rootLayout;

    /**
     * The layout inflater to use to inflate the views
     */
    private LayoutInflater inflater;

    /**
     * The list of the selected items
     */
    private Map<Long, Set<Long>> selectedItems = null;

    private Long rootListId;

    private View rootView;

    /**
     * loadArguments throws when the fragment has no arguments bundle, so create instances through
     * this factory and not the bare constructor.
     */
    public static ListSelectionConfirmFragment newInstance(long rootListId) {
        ListSelectionConfirmFragment fragment = new ListSelectionConfirmFragment();

        Bundle bundle = new Bundle();
        bundle.putLong(ROOT_LIST_ID_KEY, rootListId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.multiple_list_review_fragment,
                container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so rootView is already inflated when loadArguments looks
        // up root_layout.
        inflater = getActivity().getLayoutInflater();
        loadArguments(savedInstanceState);
    }

    private void loadArguments(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("SingleListFragment opened without any argument passed");
        }

        // Falls back to -1 when the key is absent.
        rootListId = args.getLong(ROOT_LIST_ID_KEY, -1L);

        // The host must be a MultipleListActivity, or this cast throws ClassCastException.
        selectedItems = ((MultipleListActivity) getActivity()).getSelectedItems();

        rootLayout = (ViewGroup) rootView.findViewById(R.id.root_layout);

        updateDisplay();
    }

    //regenerates all the review points
    @Override
    public void updateDisplay() {

        // rootLayout stays null until loadArguments has run, so calls made before that do nothing.
        if (rootLayout != null) {

            rootLayout.removeAllViews();

            ListItemDAO dao = ListItemDAO.getInstance();
            // Sections are keyed by path text, so two parents that build the same path share one
            // section holding the items of both. The display order follows the sorted ids.
            Map<String, Set<Long>> reviewPoints = new LinkedHashMap<String, Set<Long>>(selectedItems.size());
            List<Long> ids = new ArrayList<Long>(selectedItems.keySet());

            Collections.sort(ids);

            for (Long i : ids) {

                Set<Long> items = selectedItems.get(i);

                // Parents whose set is null or empty get no section at all.
                if (items != null && !items.isEmpty()) { //don't add empty items
                    String section = buildPath(dao, i);
                    Set<Long> existing = reviewPoints.get(section);
                    if (existing != null) {
                        Set<Long> merged = new HashSet<Long>(existing);
                        merged.addAll(items);
                        items = merged;
                    }
                    reviewPoints.put(section, items);
                }
            }

            if (!reviewPoints.isEmpty()) {
                Set<String> titles = reviewPoints.keySet();

                for (String title : titles) {
                    rootLayout.addView(createSection(dao, title, reviewPoints.get(title)));
                }
            }
        }
    }

    //creates a section of the document
    private View createSection(ListItemDAO dao, String title, Set<Long> items) {

        View section = inflater.inflate(R.layout.multiple_list_item_preview_item, rootLayout, false);

        //fill the holder to make item manipulation easier
        PreviewHolder holder = new PreviewHolder();
        holder.setTitle((TextView) section.findViewById(R.id.separatorTitle));
        ViewGroup group = (ViewGroup) section.findViewById(R.id.selectedListItems);
        holder.setGroup(group);
        holder.setIds(items);

        // Each section shows its rows sorted by ascending id, under the parent's path as its
        // title.
        holder.getTitle().setText(title);

        //fetching all children
        List<Long> ids = new ArrayList<Long>(items);
        Collections.sort(ids);

        for (Long id : ids) {
            addItemRow(dao, id, group);
        }

        section.setTag(holder);

        return section;
    }

    //add a displayed item to the current reviewPointViews
    private void addItemRow(final ListItemDAO dao, Long selectedItemId, ViewGroup reviewItemsViewGroup) {

        final View viewItem = inflater.inflate(R.layout.multiple_list_item, reviewItemsViewGroup, false);
        final TextView itemText = (TextView) viewItem.findViewById(R.id.text);
        final CheckedTextView checkBox = (CheckedTextView) viewItem.findViewById(R.id.radio);
        final View itemColor = viewItem.findViewById(R.id.list_color);
        ImageView listImg = (ImageView) viewItem.findViewById(R.id.list_img);

        final ListItem item = dao.findByPrimaryKey(selectedItemId);

        itemText.setText(item.getCaption());
        checkBox.setChecked(true);

        // The image is shown only when the item is flagged as having one and a file path is set.
        // Otherwise it is GONE, so the row keeps no empty space for it.
        if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
            listImg.setVisibility(View.VISIBLE);
            Picasso
                    .with(getContext())
                    .load(new File(item.getImageFile()))
                    .into(listImg);
        } else {
            listImg.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(item.getColor())){
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            itemColor.setBackgroundColor(Color.parseColor(item.getColor()));
        } else {
            itemColor.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        //the onClickListener that will trigger update of the UI whenever a
        // child item is selected by the user
        viewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Long parentId = item.getParentId();

                // Tapping toggles the id in its parent's set without rebuilding the screen. An
                // unchecked row stays visible until the next updateDisplay drops it.
                if (checkBox.isChecked()) {

                    selectedItems.get(parentId).remove(item.getId());
                    checkBox.setChecked(false);

                } else {

                    selectedItems.get(parentId).add(item.getId());
                    checkBox.setChecked(true);
                }
            }
        });

        reviewItemsViewGroup.addView(viewItem);

        //add horizontal line to visually separate the different items
        View line = new View(getActivity());//new View(...) necessary otherwise same line is reused multiple times
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        params.setMargins(5, 0, 5, 0);
        line.setLayoutParams(params);
        line.setBackgroundDrawable(getActivity().getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

        //add the line to the ViewGroup that contains all the review items
        reviewItemsViewGroup.addView(line);
    }

    //build a formatted path that follow the hierarchy relationship to reach listItem
    private String buildPath(ListItemDAO dao, Long listItemId) {

        String path = "";
        ListItem listItem = dao.findByPrimaryKey(listItemId);

        if (listItem != null) {
            String parentPart = buildPath(dao, listItem.getParentId());

            if (!TextUtils.isEmpty(parentPart)) {
                parentPart += '/';
            }

            path = parentPart + listItem.getCaption();
        }

        return path;
    }

    /**
     * Stored as the section view's tag, so the section's title, row container and ids can be
     * reached from the view.
     */
    private static class PreviewHolder {
        /**
         * The text view showing the title of the section
         */
        private TextView title = null;

        /**
         * The viewGroup that contains the children's views
         */
        private ViewGroup group = null;

        /**
         * The ids of the items shown in the section
         */
        private Set<Long> ids = null;

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public void setGroup(ViewGroup group) {
            this.group = group;
        }

        public void setIds(Set<Long> ids) {
            this.ids = ids;
        }
    }
}
