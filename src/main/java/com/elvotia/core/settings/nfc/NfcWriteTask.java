/*
 * Writes the activity's model as JSON to its NFC tag off the UI thread while a blocking progress
 * dialog is shown. Before the work starts it dismisses the activity's waiting dialog. Afterwards
 * it dismisses the progress dialog and reports success or an error through the activity. Any
 * exception from the write is logged and counts as a failure.
 */
package com.elvotia.core.settings.nfc;

import android.app.ProgressDialog;
import android.nfc.FormatException;
import android.os.AsyncTask;

import com.elvotia.core.R;

import java.io.IOException;

import org.json.JSONException;

import timber.log.Timber;

class NfcWriteTask extends AsyncTask<Void, Void, Boolean> {

	final NFCAdminActivity activity;
	ProgressDialog progressDialog;

	NfcWriteTask(NFCAdminActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = Boolean.FALSE;
		// This triggers onProgressUpdate on the UI thread, where the dialog can be created.
		publishProgress();
		try {
			// The scan time is zeroed before serialization, so the tag stores 0 for it.
			activity.model.setScanTime(0);
			NFCHelper.write(activity.model.toJson().toString(), activity.tag);
			result = Boolean.TRUE;
		} catch (IOException e) {
			Timber.i(e);
		} catch (FormatException e) {
			Timber.i(e);
		} catch (JSONException e) {
			Timber.i(e);
		} catch (Exception e) {
			Timber.i(e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog is null when the activity was already finishing at progress time and no
		// dialog was shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (result) {
			activity.success(activity.getString(R.string.nfc_success_write_tag));
		} else {
			activity.alert(activity.getString(R.string.nfc_error_write_tag));
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.waitingDialog.dismiss();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (!activity.isFinishing()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("N'\u00e9loignez pas le t\u00e9l\u00e9phone du tag NFC.");
			progressDialog.show();
		}
	}
}
