/*
 * Cursor-backed document adapter that uses the mixed list layout. On top of the base binding, it
 * makes a row's image act as a selection toggle. A tap first enables the fragment's action mode if
 * it is off, then flips the row's entry in itemChecked and reports the new state to the fragment.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import elvotia.com.core.R;
import elvotia.com.core.ui.fragment.AbstractDocumentsFragment;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

public class MixedViewAdapter extends AbstractDocumentAdapter {

	public MixedViewAdapter(Context context, AbstractDocumentsFragment documentFragments, Cursor cursor) {
		super(context, documentFragments, cursor);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.document_mixed_list_item;
	}

	@Override
	protected DocumentItemViewHolder buildDocumentItemWrapper(View v) {
		return new DocumentItemViewHolder(context, v);
	}

	@Override
	public void bindView(View to, final Context context, Cursor from) {
		super.bindView(to, context, from);
		// With no fragment, no click handler is set and the image is not a selection toggle.
		if (documentFragments != null) {
			final View view = to;
			final DocumentItemViewHolder holder = (DocumentItemViewHolder) view.getTag();
			if (holder.getImageView() != null) {
				holder.getImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read from the tag when the click happens, not captured
						// at bind time, so it follows the row the view is showing at that moment.
						int listPosition = ((DocumentItemViewHolder) view.getTag()).getListPosition();
						if (!actionModeEnabled) {
							documentFragments.setActionMode(true);
						}
						// Flips the stored flag: a row that was unchecked becomes checked and the
						// other way round.
						final boolean isChecked = !itemChecked.get(listPosition);
						itemChecked.put(listPosition, isChecked);
						documentFragments.updateCheckedItem(listPosition, isChecked, true);
					}
				});
			}
		}
	}

	


}
