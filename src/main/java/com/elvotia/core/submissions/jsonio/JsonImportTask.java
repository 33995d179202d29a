/*
 * Runs the import off the UI thread. onPreExecute hides the import button, shows the progress bar
 * and logs an analytics event. doInBackground passes the activity's filePath to
 * JsonImporter.importFile. onPostExecute restores both views and reports the boolean result
 * through the activity's success or alert message.
 */
package com.elvotia.core.submissions.jsonio;

import android.os.AsyncTask;
import android.view.View;

import com.elvotia.core.services.DCAnalyticsManager;

class JsonImportTask extends AsyncTask<Void, Void, Boolean>
{
	final JSONImportActivity activity;

	JsonImportTask(JSONImportActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Hiding the button for the duration of the run prevents a second import from being
		// started from it.
		activity.importButton.setVisibility(View.GONE);
		activity.progressBar.setVisibility(View.VISIBLE);
		DCAnalyticsManager.INSTANCE.sendEvent("ANALYTICS_JSON_IMPORT");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return JsonImporter.importFile(activity.filePath);
	}

	@Override
	protected void onPostExecute(Boolean aBoolean) {
		activity.importButton.setVisibility(View.VISIBLE);
		activity.progressBar.setVisibility(View.GONE);
		if (aBoolean)
			activity.success("All submissions have been successfully imported");
		else
			activity.alert("The submission haven't been imported or only partially imported");
	}
}
