/*
 * Restores a backup dump on a background thread. It unzips the dump into the import folder and
 * replaces the picture folder named after the dump's first entry. It then restores the default
 * shared preferences from a JSON file in the dump, hands the unpacked folder to
 * PictbaseDB.importDatabase and deletes the import folder. Progress strings published along the
 * way appear in a non-cancelable indeterminate dialog, which is shown on the first update. On
 * success, onPostExecute runs the logout action and relaunches the app's launch activity.
 */
package com.elvotia.core.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvotia.air.api.DAAConstants;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.extensions.FileKt;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.PictbaseDB;
import com.squareup.moshi.JsonAdapter;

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

public final class ImportDumpAsyncTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Built in the constructor from the given context, so the task must be created with a context
     * able to host a dialog.
     */
    private final ProgressDialog progressDialog;
    private final Context context;

    public ImportDumpAsyncTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Import in progress...");
    }

    /**
     * Only Boolean, Float, Integer, Long, String and Set values are written. A JSON number (read as
     * a Double) takes the type of the preference already held under its key, as JSON can't tell it,
     * and is skipped when none is held; a JSON list becomes a string set. Entries of any other type
     * are skipped silently.
     */
    private void putPreferenceEntry(SharedPreferences.Editor editor, Map.Entry<String, ?> entry, Object current) {
        if (entry.getValue() instanceof Boolean) {
            editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
        } else if (entry.getValue() instanceof Float) {
            editor.putFloat(entry.getKey(), (Float) entry.getValue());
        } else if (entry.getValue() instanceof Integer) {
            editor.putInt(entry.getKey(), (Integer) entry.getValue());
        } else if (entry.getValue() instanceof Long) {
            editor.putLong(entry.getKey(), (Long) entry.getValue());
        } else if (entry.getValue() instanceof String) {
            editor.putString(entry.getKey(), (String) entry.getValue());
        } else if (entry.getValue() instanceof Set) {
            editor.putStringSet(entry.getKey(), (Set<String>) entry.getValue());
        } else if (entry.getValue() instanceof List) {
            // A list collapses its duplicates: ["a","a","b"] becomes {"a","b"}.
            editor.putStringSet(entry.getKey(), new HashSet<>((List<String>) entry.getValue()));
        } else if (entry.getValue() instanceof Double) {
            // Narrowing casts truncate toward zero. For example, 2.9 is stored as 2 when the held
            // value is an Integer, and as 2.9f when it is a Float.
            double value = (Double) entry.getValue();
            if (current instanceof Float) {
                editor.putFloat(entry.getKey(), (float) value);
            } else if (current instanceof Long) {
                editor.putLong(entry.getKey(), (long) value);
            } else if (current instanceof Integer) {
                editor.putInt(entry.getKey(), (int) value);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Each published string becomes the dialog message.
        publishProgress("unzipping dump file");
        String importDir = IOUtils.getDBImportDir();
        FileHelper.ensureFolderExists(importDir);
        FileHelper.unzip(IOUtils.getDumpFile(), importDir);
        File importFolder = new File(importDir);
        boolean result = false;
        // list() returns null when the folder can't be read. In that case nothing is imported and
        // false is returned.
        String[] files = importFolder.list();
        if (files != null && files.length > 0) {
            publishProgress("Copying images");
            // Only the first name that list() returns is used as the base name. Pictures are
            // copied from baseName/baseName inside the import folder to a folder of the same name
            // under the root dir.
            String baseName = files[0];
            // copy files
            File imageFolder = new File(IOUtils.getRootDir() + File.separator + baseName);
            // An existing folder is deleted and recreated so old pictures don't mix with the
            // dump's pictures. copyDirectory creates the target when it is missing.
            if (imageFolder.exists()) {
                FileUtils.deleteQuietly(imageFolder);
                imageFolder.mkdir();
            }
            try {
                FileUtils.copyDirectory(new File(IOUtils.getDBImportDir() + File.separator + baseName + File.separator + baseName), imageFolder);
            } catch (IOException e) {
                // A failed copy removes the import folder and returns false before the preferences
                // or the database are touched.
                Timber.i(e);
                // clean
                publishProgress("cleaning");
                try {
                    FileKt.deleteRecursive(importFolder);
                } catch (Exception cleanupError) {
                    Timber.i(cleanupError);
                }
                return false;
            }
            // import DB
            publishProgress("importing database");
            // The preferences file is looked up inside the unpacked folder under the same file
            // name as the user's preferences file.
            File sharedPrefFile = new File(importDir + File.separator + baseName, new File(IOUtils.getUserSharedPreferencesFilePath()).getName());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            prefs.getAll().clear();


            BufferedSource bufferedSource = null;
            try {
                // A missing preferences file is only logged, and the database import still runs.
                bufferedSource = Okio.buffer(Okio.source(sharedPrefFile));
            } catch (FileNotFoundException e) {
                Log.e("ImportDumpAsyncTask", "FileNotFoundException occurs", e);
            }
            if (bufferedSource != null) {
                JsonAdapter<Map> adapter = DAAConstants.INSTANCE.getMoshi().adapter(Map.class);
                try {
                    Map map = adapter.fromJson(bufferedSource);
                    for (Object o : map.entrySet()) {
                        Map.Entry<String, ?> entry = (Map.Entry<String, ?>) o;
                        // The editor isn't applied until after the loop, so getAll still returns
                        // the values held before the import, and those values decide the type of
                        // each JSON number.
                        putPreferenceEntry(editor, entry, prefs.getAll().get(entry.getKey()));
                    }
                } catch (IOException e) {
                    Log.e("ImportDumpAsyncTask", "IOException occurs", e);
                } finally {
                    try {
                        // The source is closed whether parsing succeeds or not.
                        bufferedSource.close();
                    } catch (IOException e) {
                        Log.e("ImportDumpAsyncTask", "IOException occurs", e);
                    }
                }
                // apply stores whatever the loop put, even when parsing stopped partway.
                editor.apply();
            }
            try {
                // Any exception from the database import leaves result false, and the cleanup
                // below still runs.
                result = PictbaseDB.importDatabase(context, importDir + File.separator + baseName, baseName);
            } catch (Exception e) {
                Timber.i(e);
            }
            // clean
            publishProgress("cleaning");
            try {
                FileKt.deleteRecursive(importFolder);
            } catch (Exception cleanupError) {
                Timber.i(cleanupError);
            }
        }
        return result;
    }

 @Override
    protected void onPostExecute(Boolean successful) {
        // Any exception in this method is logged at WARNING level instead of propagating.
        try {
            if (context != null && successful) {
              // perform logout action, then restart the app
                CustomActions.LOGOUT.perform(context);

                // After logout, the app's launch intent is started with FLAG_ACTIVITY_CLEAR_TOP so
                // the app restarts from its entry activity.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            ElvotiaLogger.log(Level.WARNING, "ERROR", e);
        }

    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (values != null && values.length > 0) {
            // Only the first string is used. show is called on every update, so the dialog appears
            // with the first message.
            progressDialog.setMessage(values[0]);
        }
        progressDialog.show();

    }
}
