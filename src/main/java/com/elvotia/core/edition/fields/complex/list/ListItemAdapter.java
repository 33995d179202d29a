/*
 * Renders ListItem rows for a ListItemActivity and reuses row views through a ViewHolder stored in
 * each view's tag. Each row shows the caption and an icon chosen by GridModeHelper.isSimpleList on
 * the item id. It also shows a count that the activity computes from the item id and its auto-fill
 * value. The holder also keeps the bound item, so isFinalListItemSelected can later be read from a
 * row's tag.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.edition.fields.complex.relation.gridview.GridModeHelper;
import com.elvotia.core.edition.fields.dependant.ListItemActivity;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> {

    private final int layoutResource;
    private final LayoutInflater inflater;
    private final ListItemActivity activity;

    public ListItemAdapter(ListItemActivity context, List<ListItem> objects) {
        super(context, R.layout.listitem_row, objects);
        this.layoutResource = R.layout.listitem_row;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = context;
    }

    // called when rendering the list
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The holder stays null if inflation returned null, and the row is then returned without
        // any binding.
        ViewHolder holder = null;

        ListItem item = getItem(position);

        // A recycled view brings the holder from its first inflation, so the findViewById lookups
        // run only once per view.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);

            if (convertView != null) {

                holder = new ViewHolder();

                holder.setName((TextView) convertView.findViewById(R.id.name));
                holder.setNumberOfSubDocuments((TextView) convertView.findViewById(R.id.numberOfSubDocuments));
                holder.setSubLevelIcon((ImageView) convertView.findViewById(R.id.subLevelIcon));
                holder.setImg((ImageView) convertView.findViewById(R.id.list_img));

                convertView.setTag(holder);

            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            holder.setListItem(item);
            holder.getName().setText(item.getCaption());
            // A simple list gets the edit icon; any other item gets the arrow that leads to a
            // further level.
            holder.getSubLevelIcon().setBackgroundResource(GridModeHelper.isSimpleList(item.getId()) ? R.drawable.ic_menu_edit : R.drawable.navigation_next_item);
            try {
                // If computing the count throws, the exception is logged to Crashlytics and the
                // badge shows "Error!" instead of aborting the list render.
                int nbDocs = activity.getCounter(item.getId(), activity.getAutoFillValue());
                holder.getNumberOfSubDocuments().setText(nbDocs + "");
                // A zero count uses INVISIBLE rather than GONE, so the badge keeps its space and
                // the row layout does not shift. For example, 3 shows "3", while 0 hides the
                // badge.
                holder.getNumberOfSubDocuments().setVisibility(nbDocs > 0 ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                Crashlytics.logException(e);
                holder.getNumberOfSubDocuments().setText("Error!");
                holder.getNumberOfSubDocuments().setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }


    public static final class ViewHolder {
        private TextView name;
        private TextView numberOfSubDocuments;
        private ImageView subLevelIcon;
        private ListItem listItem;

        TextView getNumberOfSubDocuments() {
            return numberOfSubDocuments;
        }

        void setNumberOfSubDocuments(TextView numberOfSubDocuments) {
            this.numberOfSubDocuments = numberOfSubDocuments;
        }

        /**
         * The image view passed in is not stored, so the holder keeps no reference to it.
         */
        public void setImg(ImageView img) {
        }

        public ListItem getListItem() {
            return this.listItem;
        }

        public TextView getName() {
            return name;
        }

        public ImageView getSubLevelIcon() {
            return subLevelIcon;
        }

        /**
         * With no item bound the result is true. Otherwise an item is final when its id is a
         * simple list, which is the same test that picks the edit icon.
         */
        public boolean isFinalListItemSelected() {
            return listItem != null ? GridModeHelper.isSimpleList(listItem.getId()) : true;
        }

        public void setListItem(ListItem listItem) {
            this.listItem = listItem;
        }

        public void setName(TextView name) {
            this.name = name;
        }

        public void setSubLevelIcon(ImageView subLevelIcon) {
            this.subLevelIcon = subLevelIcon;
        }
    }
}
