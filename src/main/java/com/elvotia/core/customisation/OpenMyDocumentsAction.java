/*
 * Opens MyDocumentsActivity, clearing activities above it, and copies an optional parameters map
 * into its extras.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.content.Intent;

import com.elvotia.core.submissions.MyDocumentsActivity;

import java.util.Map;

public final class OpenMyDocumentsAction implements IAction {
	
	public static final OpenMyDocumentsAction INSTANCE = new OpenMyDocumentsAction();
	
	private OpenMyDocumentsAction(){}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void perform(Context context, Object[] args) {
		
		int requestCode = CustomActions.RESULT_CODE_RESTART;
		
		Intent intent = new Intent(context, MyDocumentsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// args[0] must be a Map<String, String>, as CustomWidgetLayout passes its URI parameters;
		// with no args, no extras are added.
		if (args != null && args.length > 0) {
			Map<String, String> parameters = (Map<String, String>)args[0];
			
			if (parameters.containsKey("id_structure")) {
				// Long.parseLong throws NumberFormatException for a non-numeric id_structure.
				intent.putExtra("EXTRA_MY_ITEMS_ID_STRUCTURE", Long.parseLong(parameters.get("id_structure")));
			}
			if (parameters.containsKey("view")) {
				intent.putExtra("EXTRA_MY_ITEMS_VIEW", parameters.get("view"));
			}
			if (parameters.containsKey("filter")) {
				intent.putExtra("EXTRA_MY_FILTER_MODE", parameters.get("filter"));
			}
		}
		
		// Started without waiting for a result.
		context.startActivity(intent);
	}

}
