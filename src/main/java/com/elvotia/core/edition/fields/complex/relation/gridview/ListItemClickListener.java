package com.elvotia.core.edition.fields.complex.relation.gridview;

import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.ListItem;

import java.util.logging.Level;

/**
 * Handles a row's list-item button. It reads the value stored for the document's first list
 * structure field and loads the list item that value names. It then asks the activity to insert a
 * new document for that item just below the clicked row.
 */
class ListItemClickListener implements View.OnClickListener {

	final GridDocumentAdapter adapter;
	final GridDocumentAdapter.DocumentWrapper wrapper;

	ListItemClickListener(GridDocumentAdapter adapter, GridDocumentAdapter.DocumentWrapper wrapper) {
		this.adapter = adapter;
		this.wrapper = wrapper;
	}

	@Override
	public void onClick(View v) {

		final int rowIndex = wrapper.getPosition();
		final Document document = adapter.getItem(rowIndex);
		final Line listItemLine = LineDAO.getInstance().findByDocumentIdAndFieldId(document.getId(), adapter.firstListStructureFieldId);

		// A missing or empty value is only logged at INFO level, and execution still goes on to
		// the lookup.
		if (listItemLine == null || TextUtils.isEmpty(listItemLine.getValue())) {
			ElvotiaLogger.log(Level.INFO, "Invalid listItem found", new Exception(new StringBuilder("Invalid listItem found. DocumentId=").append(document.getId()).append(", listFieldId=").append(adapter.firstListStructureFieldId)
					.toString()));
		}

		// Any exception from parsing the value as a long or from the lookup is sent to
		// Crashlytics, and no row is added.
		try {
			final ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(Long.valueOf(listItemLine.getValue()));
			if (listItem != null) {
				// For example, a click on row 3 inserts the new document at position 4, then the
				// grid is refreshed.
				adapter.activity.addDocumentToAdapter(adapter.firstListStructureFieldId, listItem, rowIndex + 1);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
