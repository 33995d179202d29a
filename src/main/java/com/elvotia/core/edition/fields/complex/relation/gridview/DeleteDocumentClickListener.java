/*
 * Handles a row's delete button. It finds the document at the wrapper's current position and
 * ignores title rows. It then asks the adapter to delete that sub-document, first asking the user
 * to confirm unless the activity reports the document as empty.
 */
package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elvotia.core.R;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.TitleLine;

class DeleteDocumentClickListener implements View.OnClickListener {

	final GridDocumentAdapter adapter;
	final GridDocumentAdapter.DocumentWrapper wrapper;

	DeleteDocumentClickListener(GridDocumentAdapter adapter, GridDocumentAdapter.DocumentWrapper wrapper) {
		this.adapter = adapter;
		this.wrapper = wrapper;
	}

	@Override
	public void onClick(View v) {

		// The position is read at click time, so the document deleted matches the adapter's
		// current contents.
		final int rowIndex = wrapper.getPosition();
		final Document document = adapter.getItem(rowIndex);
		if (document instanceof TitleLine) {
			return;
		}

		// Empty documents are removed at once; any other document is removed only after the user
		// confirms.
		if (adapter.activity.isEmpty(document.getId())) {
			adapter.deleteSubDocument(document);
		} else {
			new AlertDialog.Builder(adapter.activity, R.style.AppThemeAlertDialog)
					.setTitle(R.string.confirm)
					.setMessage(adapter.activity.getString(R.string.confirm_sub_document_deletion))
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					adapter.deleteSubDocument(document);
					dialog.dismiss();
				}
			}).show();
		}
	}
}
