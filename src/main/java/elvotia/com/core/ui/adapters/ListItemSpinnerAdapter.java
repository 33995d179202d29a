/*
 * Spinner adapter over ListItem. The closed spinner uses the layout passed to the constructor, and
 * the open dropdown uses the platform simple_spinner_dropdown_item. Both paths go through
 * getCustomView, which fills the TextView with id android.R.id.text1, so any layout given here
 * must contain that view. A null entry in the data shows the spinnerDefaultUnselectedEntry string
 * instead of a caption.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.model.ListItem;

import java.util.List;

public class ListItemSpinnerAdapter extends ArrayAdapter<ListItem> {

	private final Context context;
	private final int layoutResourceId;
	private final LayoutInflater inflater;
	
	public ListItemSpinnerAdapter(final Context context, final int layoutResourceId, final List<ListItem> data) {
		super(context, layoutResourceId, data);
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		// getDropDownView also passes this layout explicitly to getCustomView.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	@Override
    public View getDropDownView(final int position, final View cnvtView, final ViewGroup prnt) {
        return getCustomView(android.R.layout.simple_spinner_dropdown_item, position, cnvtView, prnt);
    }

    @Override
    public View getView(final int pos, final View cnvtView, final ViewGroup prnt) {
        return getCustomView(layoutResourceId, pos, cnvtView, prnt);
    }
    
    public View getCustomView(final int layoutResId, final int position, View convertView, final ViewGroup parent) {
    	ViewHolder holder = null;

        final ListItem item = getItem(position);
        
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
			if (convertView != null) {
				holder = new ViewHolder();
				// The layout must contain android.R.id.text1, or tagTextView is null and setText
				// fails below.
				holder.tagTextView = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}
		} else {
            holder = (ViewHolder) convertView.getTag();
		}
		
		// A null item stands for "nothing chosen" and shows the default unselected text.
		if (item == null) {
			holder.tagTextView.setText(context.getString(R.string.spinnerDefaultUnselectedEntry));
		} else {
			holder.tagTextView.setText(item.getCaption());
		}
		// The tag holds the bound item, or null for the placeholder row, so code holding the row
		// can read the item directly.
		holder.tag = item;

        return convertView;
	}

	public static class ViewHolder {
		  public TextView tagTextView;
		  public ListItem tag;
	}

}
