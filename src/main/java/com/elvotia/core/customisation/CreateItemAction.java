/*
 * Creates a new document for a structure and opens it in DocumentActivity. The caller passes three
 * positional arguments: a request code, a non-null structure id and a child count. Argument errors
 * are thrown to the caller. Any failure while creating or launching is logged and shown in an
 * error dialog.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivity;

import timber.log.Timber;

public final class CreateItemAction implements IAction {
	
	public static final CreateItemAction INSTANCE = new CreateItemAction();
	
	private CreateItemAction(){}
	
	@Override
	public final void perform(Context context, Object[] args) {
		
		int requestCode = CustomActions.RESULT_CODE_RESTART;
		
		// These checks run before the try block, so argument errors reach the caller and not the
		// dialog.
		if (args.length < 3) {
			throw new IllegalArgumentException("Not enough parameters to create an item!");
		}
		if (args[1] == null) {
			throw new IllegalArgumentException("Unable to create an item! Structure APP_MODEL_KEY_ID can not be null!");
		}
		
		// These casts also run outside the try, so a wrong type, such as an Integer where a Long
		// is expected, throws ClassCastException to the caller.
		requestCode = (Integer) args[0];
		Long structureId = (Long) args[1];
		int nbChild = (Integer) args[2];
		
		Intent intent = new Intent(context, DocumentActivity.class);
		
		try {
			Document curDoc = DocumentDAO.getInstance().createDocument(structureId, nbChild);
			
			intent.putExtra( "doc_id", curDoc.getId() );
			intent.putExtra( "IS_CREATE", true);
				// start the activity
			if((Activity.class).isAssignableFrom(context.getClass())) {
				((Activity) context).startActivityForResult(intent, requestCode);
			}
			else{
				// A context that is not an activity cannot receive a result, so the request code
				// is not used here.
				context.startActivity(intent);
				}
		} 
		catch (Exception e)
		{
			Timber.e(e,"%s while IAction CREATE_ITEM" ,e.getClass().getName());
						String message = e.getMessage();
			// An exception with a null or empty message falls back to toString(), which at least
			// names the exception class.
			if (TextUtils.isEmpty(message)) {
				message = e.toString();
			}

			try {
				new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
				.setTitle(R.string.error)
				.setMessage(message)
				.setNeutralButton(R.string.ok, null)
				.show();
			} 
			catch (Exception dialogError) {
				Crashlytics.logException(dialogError);
			}
		}
	}

}
