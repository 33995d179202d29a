/*
 * Binds a list of DrawerMenuEntry items to drawer rows and reuses recycled row views through a
 * ViewHolder stored as the view tag. Each bound holder also keeps its entry, which is how
 * DrawerItemClickListener finds the action for a tapped row.
 */
package com.elvotia.core.customisation.menu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.core.R;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuEntry> {
  private final LayoutInflater inflater;
  /**
   * Layout resource inflated for every new row, which must contain the fa_icon, icon, title and
   * counter views.
   */
  private final int layoutId;

  public DrawerMenuAdapter(Context context, int layoutId, int textViewResourceId, List<DrawerMenuEntry> objects) {
    super(context, layoutId, textViewResourceId, objects);
    this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.layoutId = layoutId;
  }

  @NonNull
  @Override
  public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    DrawerMenuEntry menuEntry;

    // rebind view if needed
    ViewHolder viewHolder;
    if (convertView == null) {
      // attachToRoot is false because the list adds the returned row to the parent itself.
      convertView = inflater.inflate(layoutId, parent, false);
      if (convertView != null) {
        viewHolder = new ViewHolder();
        viewHolder.faIcon = convertView.findViewById(R.id.fa_icon);
        viewHolder.icon = convertView.findViewById(R.id.icon);
        viewHolder.title = convertView.findViewById(R.id.title);
        viewHolder.counter = convertView.findViewById(R.id.counter);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = null;
      }
    } else {
      // A recycled view already carries the holder set when it was first inflated, so the view
      // lookups are skipped.
      viewHolder = (ViewHolder) convertView.getTag();
    }

    menuEntry = getItem(position);

    if (viewHolder != null && menuEntry != null) {
      viewHolder.menuEntry = menuEntry;

      // An icon value of exactly "{}" means no font icon, so the text icon is hidden and the image
      // view is used. Any other value is shown as the text icon and the image view is hidden.
      if ("{}".equals(menuEntry.getFaIcon())) {
        viewHolder.faIcon.setVisibility(View.GONE);
        viewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(-1));
      } else {
        viewHolder.faIcon.setText(menuEntry.getFaIcon());
        viewHolder.icon.setVisibility(View.GONE);
      }

      viewHolder.title.setText(menuEntry.getTitle());
      viewHolder.counter.setText(menuEntry.getCounterText());
    }

    return convertView;
  }

  public static class ViewHolder {
    public DrawerMenuEntry menuEntry;
    public IconTextView faIcon;
    public ImageView icon;
    public TextView title;
    public TextView counter;
  }
}
