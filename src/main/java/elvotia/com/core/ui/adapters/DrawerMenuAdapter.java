/*
 * Fills the navigation drawer rows from DrawerMenuEntry objects, each with either a font icon or
 * an image, a title and a counter text. getView inflates the layout given to the constructor only
 * when no row can be reused. It stores a ViewHolder in the row's tag, so reused rows skip the
 * child view lookups.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.R;
import elvotia.com.core.menu.DrawerMenuEntry;

import java.util.List;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuEntry> {

    private final LayoutInflater layoutInflater;
    private final int layoutResourceId;

    public DrawerMenuAdapter(Context context, int resource, int textViewResourceId, List<DrawerMenuEntry> menuEntries) {
        super(context, resource, textViewResourceId, menuEntries);
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is kept once so every new row is inflated from the same resource.
        layoutResourceId = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder dataHolder = null;
        View rowView = convertView;

        // A null convertView means no row can be reused, so a new one is built and its child views
        // are cached in its tag.
        if (rowView == null) {
            rowView = layoutInflater.inflate(layoutResourceId, parent, false);

            if (rowView != null) {
                dataHolder = new ViewHolder();
                dataHolder.faIcon = (IconTextView) rowView.findViewById(R.id.fa_icon);
                dataHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
                dataHolder.title = (TextView) rowView.findViewById(R.id.title);
                dataHolder.counter = (TextView) rowView.findViewById(R.id.counter);

                rowView.setTag(dataHolder);
            }
        } else {
            dataHolder = (ViewHolder)rowView.getTag();
        }

        DrawerMenuEntry entry = this.getItem(position);

        // When the entry or the holder is missing, the row stays as it was inflated or last bound.
        if ((dataHolder != null) && (entry != null)) {
            dataHolder.menuEntry = entry;

            // An entry whose font icon text is exactly "{}" shows its drawable resource instead;
            // any other text is shown as a font icon and the image is hidden.
            if ("{}".equals(entry.getFaIcon())) {
                dataHolder.faIcon.setVisibility(View.GONE);
                dataHolder.icon.setVisibility(View.VISIBLE);
                dataHolder.icon.setImageDrawable(this.getContext().getResources().getDrawable(entry.getIcon()));
            } else {
                dataHolder.faIcon.setVisibility(View.VISIBLE);
                dataHolder.faIcon.setText(entry.getFaIcon());
                dataHolder.icon.setVisibility(View.GONE);
            }

            dataHolder.title.setText(entry.getTitle());
            dataHolder.counter.setText(entry.getCounterText());
        }

        return rowView;
    }

    /**
     * Holds a row's child views and the entry last bound to it.
     */
    public static class ViewHolder {
        public DrawerMenuEntry menuEntry;
        public IconTextView faIcon;
        public ImageView icon;
        public TextView title;
        public TextView counter;
    }
}
