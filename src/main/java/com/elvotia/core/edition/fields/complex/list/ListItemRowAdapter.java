/*
 * Renders caption and count pairs in the simple row layout, reusing rows through a ViewHolder in
 * the view tag. The pair's first value fills the name. Its second value shows as a badge only when
 * it is positive and is removed from the layout otherwise.
 */
package com.elvotia.core.edition.fields.complex.list;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;

import java.util.List;

public class ListItemRowAdapter extends ArrayAdapter<Pair<String, Integer>> {

    private static final int simpleLayoutResource = R.layout.listitem_row_simple;
    private final LayoutInflater inflater;

    public ListItemRowAdapter(Context context, List<Pair<String, Integer>> objects) {
        super(context, simpleLayoutResource, objects);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<String, Integer> itemModel = getItem(position);
        // The holder stays null if inflation returned null, and the row is then returned unbound.
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(simpleLayoutResource, parent, false);

            if (convertView != null) {
                holder = new ViewHolder();
                holder.setName((TextView) convertView.findViewById(R.id.name));
                holder.setNumberOfSubDocuments((TextView) convertView.findViewById(R.id.numberOfSubDocuments));
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            holder.getName().setText(itemModel.first);
            try {
                // second is an Integer, so a null count throws NullPointerException on unboxing.
                // The catch below handles it by showing "Error!". For example, ("Roads", 3) shows
                // "3", while ("Roads", 0) hides the badge.
                if(itemModel.second > 0) {
                    holder.getNumberOfSubDocuments().setText(itemModel.second + "");
                    holder.getNumberOfSubDocuments().setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE frees the badge's space, unlike ListItemAdapter,
                    // which keeps it.
                    holder.getNumberOfSubDocuments().setVisibility(View.GONE);
                }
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

        TextView getNumberOfSubDocuments() {
            return numberOfSubDocuments;
        }

        void setNumberOfSubDocuments(TextView numberOfSubDocuments) {
            this.numberOfSubDocuments = numberOfSubDocuments;
        }

        public TextView getName() {
            return name;
        }

        public void setName(TextView name) {
            this.name = name;
        }
    }
}
