/*
 * Restores a backup dump in the background: it unzips the dump into the import directory, replaces
 * the root folder named after the first unzipped entry with that entry's nested copy, loads
 * preferences from the user shared preferences file, then imports the database. Each step
 * publishes a progress text that onProgressUpdate shows in a non-cancelable dialog. On success
 * onPostExecute logs out and relaunches the app's launch activity, then dismisses the dialog. The
 * import directory is deleted after a copy failure and after the database step.
 */
package elvotia.com.core.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.util.FileHelper;
import elvotia.com.core.util.IOUtils;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * An async task to import a db dump, replacing the current tasks and preferences with the zipped version.
 */
public final class ImportDumpAsyncTask extends AsyncTask<Void, String, Boolean> {

	private final ProgressDialog progressDialog;
	private final Context context;

	public ImportDumpAsyncTask(final Context context) {
		super();
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setTitle("Import in progress...");
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (values != null && values.length > 0) {
			progressDialog.setMessage(values[0]);
		}
		// show() runs on every update, so the first published step opens the dialog and later ones
		// keep it showing with new text.
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... unused) {
		// Stays false unless the database import runs and reports success, so an empty unzip
		// result returns false.
		boolean success = false;

        publishProgress("unzipping dump file");// set text
        String importPath = IOUtils.getDBImportDir();
        FileHelper.ensureFolderExists(importPath);
        FileHelper.unzip(IOUtils.getDumpFile(), importPath);

		// handle the new Files in the pictbase

        File importedFolder = new File(importPath);
        // list() returns null when the path is not a readable directory; null and empty both skip
        // the import.
        String[] files = importedFolder.list();
        
        if(files != null && files.length > 0) {
        	
        	publishProgress("Copying images");//set text
			// Only the first listed entry is used.
			String importedFileName = files[0];
			
			// The copy source is nested under the same name, e.g. entry "pictbase" copies
			// importDir/pictbase/pictbase into rootDir/pictbase.
			File startLocation = new File(IOUtils.getDBImportDir()+File.separator+importedFileName+File.separator + importedFileName);
			File endLocation = new File(IOUtils.getRootDir()+File.separator+importedFileName);
			
			// An existing destination is deleted and recreated so no stale files survive the copy.
			if(endLocation.exists()){
				FileUtils.deleteQuietly(endLocation);//clean destination folder before copy
				endLocation.mkdir(); //recreate it
			}
			
			try {
				FileUtils.copyDirectory(startLocation, endLocation);
			} catch (IOException e) {
				Timber.i(e);
				deleteImportDirectory(importedFolder);
				// After a failed copy neither preferences nor database are touched.
				return false;
			}

			// now handle the database
			publishProgress("importing database");//set text

			// Preferences are loaded before the database import, so they are applied even if the
			// database step fails.
			importPreferences(new File(IOUtils.getUserSharedPreferencesFilePath()));
			
			try {
				// The database is read from the entry folder itself, one level above the image
				// copy source.
				success = PictbaseDB.importDatabase(context, importPath+File.separator+importedFileName, importedFileName);
			} catch (Exception e) {
				Timber.i(e);
			}
			// clean up directory
			deleteImportDirectory(importedFolder);
        }

        return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
        try {//try to cleanly perform action after treatment
            // Logout runs before the relaunch so the restarted app starts from the imported data.
            if (context != null && result) {
                ActivityActions.LOGOUT.perform(context);

				final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// CLEAR_TOP finishes activities above the launch activity if it is already in the
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
        } catch (Exception ex){
            ElvotiaLogger.log(Level.WARNING, "ERROR", ex);
        }
	}

	private void importPreferences(File from){
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		
		preferences.getAll().clear();
		// Create okio.Source instance
		BufferedSource source = null;
		try {
			// A missing file is logged and no preference is written or applied.
			source = Okio.buffer(Okio.source(from));
		} catch (FileNotFoundException e) {
			Log.e("ImportDumpAsyncTask", "FileNotFoundException occurs", e);
		}

		if (source != null) {
			// Parse to JSON
			Moshi moshi = new Moshi.Builder().build();
			// Moshi's generic Map adapter yields Double for every number, List for arrays, and
			// String, Boolean or null otherwise.
			JsonAdapter<Map> jsonAdapter = moshi.adapter(Map.class);

			// Put parsed values in editor
			try {
				Map jsonMap = jsonAdapter.fromJson(source);
				for (Map.Entry<String, ?> e : ((Map<String, ?>) jsonMap).entrySet()) {
					// The value held under the key is passed so putEntry can give a number its
					// stored type.
					putEntry(editor, e, preferences.getAll().get(e.getKey()));
				}
			} catch (IOException e) {
				Log.e("ImportDumpAsyncTask", "IOException occurs", e);
			} finally {
				try {
					source.close();
				} catch (IOException e) {
					Log.e("ImportDumpAsyncTask", "IOException occurs", e);
				}
			}

			// Save
			editor.apply();
		}
	}

	/**
	 * Values of any type not listed here, including null, are skipped without notice. A JSON number
	 * (read as a Double) takes the type of the preference already held under its key, as JSON can't
	 * tell it, and is skipped when none is held; a JSON list becomes a string set.
	 */
	private void putEntry(SharedPreferences.Editor editor, Map.Entry<String, ?> entry, Object current) {
		if (entry.getValue() instanceof Boolean) {
			editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
		} else if (entry.getValue() instanceof Float) {
			editor.putFloat(entry.getKey(), (Float)entry.getValue());
		} else if (entry.getValue() instanceof Integer) {
			editor.putInt(entry.getKey(), (Integer) entry.getValue());
		} else if (entry.getValue() instanceof Long) {
			editor.putLong(entry.getKey(), (Long) entry.getValue());
		} else if (entry.getValue() instanceof String) {
			editor.putString(entry.getKey(), ((String)entry.getValue()));
		} else if (entry.getValue() instanceof Set) {
			editor.putStringSet(entry.getKey(), (Set<String>) entry.getValue());
		} else if (entry.getValue() instanceof List) {
			// e.g. ["a","b","a"] becomes {"a","b"}: duplicates collapse and order is lost.
			editor.putStringSet(entry.getKey(), new HashSet<>((List<String>) entry.getValue()));
		} else if (entry.getValue() instanceof Double) {
			double value = (Double) entry.getValue();
			if (current instanceof Float) {
				editor.putFloat(entry.getKey(), (float) value);
			} else if (current instanceof Long) {
				// Long and int casts drop the fraction, e.g. 3.9 is stored as 3.
				editor.putLong(entry.getKey(), (long) value);
			} else if (current instanceof Integer) {
				editor.putInt(entry.getKey(), (int) value);
			}
		}
	}

	private void deleteImportDirectory(File importDirectory){
		// Publishing here also opens the dialog if no earlier step did.
		publishProgress("cleaning");
		try {
			// Deletes the import directory recursively; a failure is only printed.
			FileUtils.deleteDirectory(importDirectory);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
