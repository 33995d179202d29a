/*
 * Runnable that paints a view's background with the not-empty mark colour when it was built as
 * selected, or white otherwise.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.view.View;

import com.elvotia.core.R;

class MarkBackgroundRunnable implements Runnable {

	final boolean selected;
	final View view;

	MarkBackgroundRunnable(GridDocumentAdapter adapter, boolean selected, View view) {
		this.selected = selected;
		this.view = view;
	}

	@Override
	public void run() {
		int colorRes = selected ? R.color.not_empty_mark_color : R.color.white;
		view.setBackgroundResource(colorRes);
	}
}
