/*
 * Runnable that, when run, sets a view's background to the adapter's title background resource.
 * The resource is read from the adapter at run time, not at construction.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.view.View;

class ApplyBackgroundRunnable implements Runnable {

	final GridDocumentAdapter adapter;
	final View view;

	ApplyBackgroundRunnable(GridDocumentAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public void run() {
		view.setBackgroundResource(adapter.titleBackgroundColorRes);
	}
}
