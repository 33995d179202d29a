/*
 * Shows label and count pairs in listitem_row_simple rows. For each pair, first is the row's text
 * and second is the count badge. As in other list adapters, the child views are looked up once per
 * inflated row and cached in a ViewHolder stored as the row's tag. Recycled rows reuse that
 * holder. A count that cannot be read shows "Error!" and is reported to Crashlytics.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;

import java.util.List;

public class ListItemRowAdapter extends ArrayAdapter<Pair<String, Integer>> {

	private final LayoutInflater inflater;
    private static final int simpleRowLayoutId = R.layout.listitem_row_simple;

    public ListItemRowAdapter(final Context context, final List<Pair<String, Integer>> objects) {
		super(context, simpleRowLayoutId, objects);
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

		final Pair<String, Integer> counterEntry = getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(simpleRowLayoutId, parent, false);
			// holder stays null only if inflation returns null; such a row is returned without
			// text.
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
			holder.getName().setText(counterEntry.first);
			try {
				// Unboxing a null Integer throws a NullPointerException here, which the catch
				// below turns into "Error!".
				final int itemCounter = counterEntry.second;
				if (itemCounter > 0) {
					// For the pair ("Invoices", 3) the badge shows "3".
					holder.getNumberOfSubDocuments().setText(counterEntry.second + "");
					holder.getNumberOfSubDocuments().setVisibility(View.VISIBLE);
				} else {
					// For zero or negative counts the badge is GONE, so it takes no space in the
					// row, unlike INVISIBLE.
					holder.getNumberOfSubDocuments().setVisibility(View.GONE);
				}
			} catch (final Exception e) {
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

		public TextView getName() {
			return name;
		}

		public void setName(final TextView name) {
			this.name = name;
		}

		public TextView getNumberOfSubDocuments() {
			return numberOfSubDocuments;
		}

		public void setNumberOfSubDocuments(final TextView numberOfSubDocuments) {
			this.numberOfSubDocuments = numberOfSubDocuments;
		}
	}
}
