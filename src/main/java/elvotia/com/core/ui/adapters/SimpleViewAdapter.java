/*
 * Cursor-backed document adapter that only chooses the simple list layout and a
 * DocumentItemViewHolder. Binding and selection come unchanged from AbstractDocumentAdapter.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import elvotia.com.core.R;
import elvotia.com.core.ui.fragment.AbstractDocumentsFragment;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

public class SimpleViewAdapter extends AbstractDocumentAdapter {

	public SimpleViewAdapter(final Context context, final AbstractDocumentsFragment documentFragments, final Cursor cursor) {
		super(context, documentFragments, cursor);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.document_simple_list_item;
	}

	@Override
	protected DocumentItemViewHolder buildDocumentItemWrapper(final View v) {
		// The holder gets the adapter's context, not the view's own context.
		return new DocumentItemViewHolder(context, v);
	}

	


}
