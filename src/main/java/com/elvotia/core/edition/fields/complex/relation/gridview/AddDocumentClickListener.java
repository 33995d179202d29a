package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.view.View;

/**
 * Listener that adds a new document to the grid when clicked.
 */
public final class AddDocumentClickListener implements View.OnClickListener {

	public final GridDetailsListActivity activity;
	public AddDocumentClickListener(GridDetailsListActivity activity) {this.activity=activity;
	}

	@Override
	public final void onClick(View it) {
		// No field id, list item or row position (-1) is given, unlike the list-item path, which
		// passes a row index.
		activity.addDocumentToAdapter(null, null, -1);
	}
}
