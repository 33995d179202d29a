/*
 * Starts a new BackupAsyncTask on the thread-pool executor on each click, so it is not queued
 * behind other tasks, and leaves the click unhandled.
 */
package com.elvotia.core.settings;

import android.os.AsyncTask;
import android.preference.Preference;

class StartBackupClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    StartBackupClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new BackupAsyncTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        return false;
    }
}
