package com.elvotia.core.settings;

import android.os.AsyncTask;
import android.preference.Preference;

/**
 * "Import dump" preference: restores the dump found in the app's import folder through
 * {@link ImportDumpAsyncTask}, in the same way {@link StartBackupClickListener} starts a backup.
 */
class ImportDumpClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    ImportDumpClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new ImportDumpAsyncTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        return false;
    }
}
