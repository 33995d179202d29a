/*
 * Draws the review page of MultipleListActivity, showing the activity's selection map grouped
 * under headers that give each parent's caption path. The map is taken from the activity in
 * onActivityCreated, which also sets rootLayout. Each redraw removes all views, groups children by
 * path in sorted parent order, and lists each child, sorted by id, with a ticked box. Tapping a
 * row toggles that id directly in the activity's map, so the activity sees the change without a
 * redraw.
 */
package com.elvotia.core.edition.fields.complex.list;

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

import com.elvotia.core.R;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.ListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListSelectionConfirmFragment extends Fragment implements UpdatableFragment {

    public static final String ROOT_LIST_ID_KEY = "root_list_id";

    private View contentView;

    private LayoutInflater layoutInflater;

    /**
     * This is the activity's own map object, so any edit made here changes the result the activity
     * returns.
     */
    private Map<Long, Set<Long>> selectedItems = null;
    private ViewGroup rootLayout;

    /**
     * Recurses up the parent ids until the DAO returns null, then joins the captions root-first
     * with "/". For example, Europe, then France under it, then Paris gives "Europe/France/Paris",
     * and an id the DAO does not find gives "".
     */
    private String getItemPath(ListItemDAO dao, Long listItemId) {
        String path = "";
        ListItem item = dao.findByPrimaryKey(listItemId);
        if (item != null) {
            path = getItemPath(dao, item.getParentId());
            if (!TextUtils.isEmpty(path)) {
                path = path + "/";
            }
            path = path + item.getCaption();
        }
        return path;
    }

    /**
     * The root id travels in the arguments bundle, which onActivityCreated requires to be present.
     */
    public static ListSelectionConfirmFragment newInstance(long rootListId) {
        ListSelectionConfirmFragment result = new ListSelectionConfirmFragment();
        Bundle args = new Bundle();
        args.putLong(ROOT_LIST_ID_KEY, rootListId);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutInflater = getActivity().getLayoutInflater();

        // A fragment created without newInstance has no arguments and fails here.
        if (getArguments() == null) {
            throw new RuntimeException("SingleListFragment opened without any argument passed");
        }

        // The cast requires the host to be a MultipleListActivity, and the map it returns is
        // shared rather than copied.
        selectedItems = ((MultipleListActivity) getActivity()).getSelectedItems();

        // contentView was set in onCreateView, which runs before onActivityCreated.
        rootLayout = (ViewGroup) contentView.findViewById(R.id.root_layout);

        updateDisplay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.multiple_list_review_fragment, container, false);
        return contentView;
    }

    @Override
    public void updateDisplay() {

        // Until onActivityCreated has run, rootLayout is null and calls from the activity do
        // nothing. The first real draw happens at the end of onActivityCreated.
        if (rootLayout != null) {

            rootLayout.removeAllViews(); // remove all views to reset display

            final ListItemDAO dao = ListItemDAO.getInstance();
            // Kept in insertion order, so the headers follow the sorted parent ids.
            Map<String, Set<Long>> itemsToDisplay = new LinkedHashMap<>(selectedItems.size());

            // The parent ids are sorted ascending because the activity's HashMap gives no stable
            // order, so headers keep the same order across redraws.
            ArrayList<Long> sortedKeys = new ArrayList<>(selectedItems.keySet());
            Collections.sort(sortedKeys);

            for (Long parentId : sortedKeys) {
                Set<Long> childrenId = selectedItems.get(parentId);
                // Parents whose sets are empty, for instance after every child was unticked, get
                // no header.
                if (childrenId != null && !childrenId.isEmpty()) {
                    String path = getItemPath(dao, parentId);
                    // Parents whose paths are equal share one key; their children are merged
                    // under that one header.
                    Set<Long> merged = itemsToDisplay.get(path);
                    if (merged == null) {
                        merged = new HashSet<>();
                        itemsToDisplay.put(path, merged);
                    }
                    merged.addAll(childrenId);
                }
            }

            if (!itemsToDisplay.isEmpty()) {
                for (String itemPath : itemsToDisplay.keySet()) {

                    // This local copy has the same value as the field.
                    final ViewGroup rootLayout = this.rootLayout;
                    final Set<Long> selectedChildren = itemsToDisplay.get(itemPath);

                    View pathHeader = layoutInflater.inflate(R.layout.multiple_list_item_preview_item, this.rootLayout, false);
                    SeparatorHolder holder = new SeparatorHolder();
                    holder.setSeparatorTitle((TextView) pathHeader.findViewById(R.id.separatorTitle));
                    ViewGroup selectedListItems = (ViewGroup) pathHeader.findViewById(R.id.selectedListItems);
                    holder.getSeparatorTitle().setText(itemPath);

                    // add list items preview
                    List<Long> childrenKeys = new ArrayList<>(selectedChildren);
                    Collections.sort(childrenKeys);
                    for (Long childId : childrenKeys) {

                        // generate list item view
                        View listItemView = layoutInflater.inflate(R.layout.multiple_list_item, selectedListItems, false);
                        TextView textView = (TextView) listItemView.findViewById(R.id.text);
                        final CheckedTextView checkBox = (CheckedTextView) listItemView.findViewById(R.id.radio);

                        final View colorView = listItemView.findViewById(R.id.list_color);
                        final ImageView imgView = (ImageView) listItemView.findViewById(R.id.list_img);

                        final ListItem item = dao.findByPrimaryKey(childId);
                        textView.setText(item.getCaption());
                        checkBox.setChecked(true);

                        // display image on item if any
                        if (item.isHasImage() && !TextUtils.isEmpty(item.getImageFile())) {
                            imgView.setVisibility(View.VISIBLE);
                            Picasso.with(getContext()).load(item.getImageFile()).into(imgView);
                        } else {
                            imgView.setVisibility(View.GONE);
                        }

                        /* set item color */
                        if (!TextUtils.isEmpty(item.getColor())) {
                            colorView.setBackgroundColor(Color.parseColor(item.getColor()));
                        } else {
                            colorView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        }

                        // The toggle edits the set under the item's own parent id, which is the
                        // key that held it when it was drawn. The page is not rebuilt, so an
                        // unticked row stays visible, unticked, until the next updateDisplay.
                        listItemView.setOnClickListener(view -> {
                            Long parentListItemId = item.getParentId();

                            if (checkBox.isChecked()) {
                                selectedItems.get(parentListItemId).remove(item.getId());
                                checkBox.setChecked(false);
                            } else {
                                selectedItems.get(parentListItemId).add(item.getId());
                                checkBox.setChecked(true);
                            }
                        });
                        selectedListItems.addView(listItemView);
                        // add divider
                        View view = new View(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 0, 5, 0);
                        view.setLayoutParams(params);
                        view.setBackgroundDrawable(getActivity().getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
                        selectedListItems.addView(view);
                    }

                    // The holder is stored in the header's tag.
                    pathHeader.setTag(holder);
                    // finalize by adding the separator to the list
                    rootLayout.addView(pathHeader);
                }

            }
        }
    }

    private static class SeparatorHolder {
        private TextView separatorTitle = null;

        TextView getSeparatorTitle() {
            return separatorTitle;
        }

        void setSeparatorTitle(TextView separatorTitle) {
            this.separatorTitle = separatorTitle;
        }
    }

}
