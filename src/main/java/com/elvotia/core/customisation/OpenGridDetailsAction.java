/*
 * Opens GridDetailsListActivity for a relation of a document, passes the positional arguments as
 * intent extras and waits for a result.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvotia.core.edition.fields.complex.relation.gridview.GridDetailsListActivity;

public final class OpenGridDetailsAction implements IAction {
	
	public static final OpenGridDetailsAction INSTANCE = new OpenGridDetailsAction();
	
	private OpenGridDetailsAction(){}
	
	@Override
	public final void perform(Context context, Object[] args) {
		
		int requestCode = CustomActions.RESULT_CODE_RESTART;
		
		// The first three arguments are required Longs; fewer than three throws
		// ArrayIndexOutOfBoundsException.
		Long documentId = (Long)args[0];
		Long masterStructureId = (Long)args[1];
		Long relationId = (Long)args[2];
		
		// Arguments four to six are optional; for example {5L, 2L, 9L} sends list_item_id -1 and
		// display_selected_item_only false.
		Long listItemId = -1L;
		if (args.length > 3) {
			listItemId = (Long)args[3];
		}
		
		Boolean displaySelectedItemOnly = false;
		if (args.length > 4) {
			displaySelectedItemOnly = (Boolean)args[4];
		}
		
		String autoFillValue = "";
		if (args.length > 5) {
			autoFillValue = (String)args[5];
		}
		
		// The context must be an Activity; the result comes back under request code 3000.
		Intent intent = new Intent(context, GridDetailsListActivity.class);
		intent.putExtra("doc_id", documentId);
		intent.putExtra("master_structure_id", masterStructureId);
		intent.putExtra("relation_id", relationId);
		intent.putExtra("list_item_id", listItemId);
		intent.putExtra("display_selected_item_only", displaySelectedItemOnly);
		intent.putExtra("auto_fill_value", autoFillValue);

		((Activity)context).startActivityForResult(intent, 3000);
	}

}
