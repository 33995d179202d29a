/*
 * Grid variant of AbstractDocumentAdapter: it supplies the document_grid_item layout and a plain
 * DocumentItemViewHolder for each row, and leaves cursor binding to the base class.
 */
package elvotia.com.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import elvotia.com.core.R;
import elvotia.com.core.ui.fragment.AbstractDocumentsFragment;
import elvotia.com.core.ui.wrapper.DocumentItemViewHolder;

public class GridViewAdapter extends AbstractDocumentAdapter {

	public GridViewAdapter(Context context, AbstractDocumentsFragment fragment, Cursor cursor) {
		super(context, fragment, cursor);
	}

	@Override
	protected DocumentItemViewHolder buildDocumentItemWrapper(View rowView) {
		return new DocumentItemViewHolder(context, rowView);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.document_grid_item;
	}

	/**
	 * Only delegates to the base class binding.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
	}


}
