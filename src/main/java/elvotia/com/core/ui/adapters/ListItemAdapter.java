/*
 * Binds ListItem rows for a list shown by a ListItemActivity. getView inflates listitem_row only
 * when no recycled row is given, stores the child views in a ViewHolder kept as the row's tag, and
 * then fills in the caption, an icon and a counter on every call. The counter comes from
 * activity.getCounter, called with the item's id and the activity's auto-fill value. If that call
 * throws, the exception is sent to Crashlytics and the row shows "Error!" instead. The holder also
 * keeps the bound ListItem, so code holding the row can call isFinalListItemSelected.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.ui.ListItemActivity;
import elvotia.com.core.util.GridModeHelper;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem>  {

	private final LayoutInflater inflater;
	/**
	 * The same layout id is given to the super constructor, so the base adapter and this inflater
	 * agree on the row layout.
	 */
	private final int rowLayoutId = R.layout.listitem_row;
	private final ListItemActivity activity;
	
	public ListItemAdapter(ListItemActivity activity, List<ListItem> objects) {
		super(activity,  R.layout.listitem_row, objects);
		this.activity = activity;
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final ListItem item = getItem(position);
        
        // A new row does the findViewById lookups once and caches them in the tag. A recycled row
        // takes its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(rowLayoutId, parent, false);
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
		
		// holder is null only when inflation returned null; that row is returned without being
		// bound.
		if (holder != null) {
			holder.setListItem(item);
			holder.getName().setText(item.getCaption());
			// Items whose id GridModeHelper reports as a simple list get the edit icon; all others
			// get the next-item arrow.
			holder.getSubLevelIcon()
					.setBackgroundResource(
							GridModeHelper.isSimpleList(item.getId()) ? R.drawable.ic_menu_edit
									: R.drawable.navigation_next_item);
			try {
				int counter = activity.getCounter(item.getId(), activity.getAutoFillValue());
				holder.getNumberOfSubDocuments().setText(counter + "");
				// A count of 0 or less hides the badge with INVISIBLE, so it still takes its space
				// in the layout. For example, a counter of 4 shows "4".
				holder.getNumberOfSubDocuments().setVisibility(counter > 0 ? View.VISIBLE : View.INVISIBLE);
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

		private ListItem listItem;

		private ImageView subLevelIcon;

		private TextView numberOfSubDocuments;

        private ImageView img;

		public TextView getName() {
			return name;
		}

		public void setName(TextView name) {
			this.name = name;
		}

		public ListItem getListItem() {
			return listItem;
		}

		public void setListItem(ListItem listItem) {
			this.listItem = listItem;
		}

		public ImageView getSubLevelIcon() {
			return subLevelIcon;
		}

		public void setSubLevelIcon(ImageView subLevelIcon) {
			this.subLevelIcon = subLevelIcon;
		}

		/**
		 * With no item bound yet this returns true. Otherwise it gives the simple-list check for
		 * the bound item's id.
		 */
		public boolean isFinalListItemSelected() {
			return listItem != null ? GridModeHelper.isSimpleList(listItem.getId()) : true;
		}

		public TextView getNumberOfSubDocuments() {
			return numberOfSubDocuments;
		}

		public void setNumberOfSubDocuments(TextView numberOfSubDocuments) {
			this.numberOfSubDocuments = numberOfSubDocuments;
		}

        public ImageView getImg() {
            return img;
        }

        public void setImg(ImageView img) {
            this.img = img;
        }
    }
}
