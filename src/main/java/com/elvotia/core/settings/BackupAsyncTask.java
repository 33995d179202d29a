/*
 * Builds a zipped backup of the app's database dump, its exported default shared preferences and
 * the app root directory on a background thread, then reports the result in a dialog that can
 * share the archive. doInBackground stages the database export and a copy of the app root under a
 * per-device folder, zips that folder to the dump file and deletes the staging folder. Its
 * publishProgress call drives onProgressUpdate, which puts up the progress dialog. onPostExecute
 * shows the result through showResultDialog and dismisses the progress dialog; on success, that
 * result dialog's share button hands the zip path to shareBackupFile.
 */
package com.elvotia.core.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elvotia.air.api.DAAConstants;
import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.ElvotiaLogger;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.FileHelper;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.common.helpers.StringUtils;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.customisation.model.App;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.services.DCDownloadManager;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.squareup.moshi.JsonAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

final class BackupAsyncTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Context used for strings, dialogs, preferences and starting the share chooser;
     * StartBackupClickListener passes the settings activity here.
     */
    private final Context context;

    /**
     * Indeterminate, non-cancelable dialog that is built in the constructor but only shown from
     * onProgressUpdate, so it appears once the background work publishes its first step.
     */
    private final ProgressDialog progressDialog;

    BackupAsyncTask(final Context context) {
        this.context = context;

        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setTitle(context.getString(R.string.backupInProgress));
    }

    /**
     * Children are deleted before the entry itself, because File.delete removes a directory only
     * when it is empty; the result of each delete is not checked.
     */
    private void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        fileOrDirectory.delete();
    }

    /**
     * On success the dialog gets a Share button that forwards backupPath to shareBackupFile; on
     * failure only OK is offered and backupPath is null.
     */
    private void showResultDialog(String message, final String backupPath, boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                    .setTitle(context.getString(R.string.backup))
                    .setIcon(
                            new IconDrawable(
                                    context,
                                    success ? MaterialIcons.md_check : MaterialIcons.md_error_outline)
                                    .colorRes(R.color.app_icon_color)
                                    .actionBarSize())
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ok), DismissDialogListener.INSTANCE);
        if (success) builder.setNeutralButton(context.getString(R.string.share), (dialog, which) -> shareBackupFile(backupPath, dialog, which));
        builder.create().show();
    }

    /**
     * Dismisses the result dialog, then builds a support message with device id, model, Android
     * release, build version and platform URL, plus the connected local user's email, VM and app
     * name when that user is found. The backup file is exposed as a content URI through the
     * FileProvider authority and sent with ACTION_SEND through a chooser. An empty path or title
     * returns without sending, and any exception is logged rather than thrown.
     */
    public void shareBackupFile(String backupPath, DialogInterface dialog, int which) {
        dialog.dismiss();
        final Context context = this.context;
        final String title = context.getString(R.string.shareBackupFile);
        final String subject = context.getString(R.string.shareBackupFileSubject);
        String body =
                context.getString(R.string.shareBackupFileBody) + "\n" +
                        "Device id: " + Settings.getInstance().getDeviceId() + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "Android: " + Build.VERSION.RELEASE + "\n" +
                        "Fieldbox: " + DAConstants.getBuildConfigValue("VERSION_NAME") +
                        " (" + DAConstants.getBuildConfigValue("VERSION_CODE") + ")\n" +
                        "URL: " + Settings.getInstance().getPlatformURL() + "\n";
        LocalUser localUser = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
        if (localUser != null) {
            App app = AppDAO.getInstance().findByPrimaryKey(localUser.getAppId());
            body += "Email: " + localUser.getEmail() + "\n" +
                    "VM: " + localUser.getVerticalMetier() + "\n" +
                    "App: " + app.getName() + "\n";
        }
        try {
            if (TextUtils.isEmpty(backupPath) || TextUtils.isEmpty(title))
                return;
            Uri uri = FileProvider.getUriForFile(
                    context,
                    DCDownloadManager.INSTANCE.getFileProviderAuthority(),
                    new File(backupPath)
            );
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Lets whichever app the user picks read the content URI without file access of its
            // own.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type comes from the content resolver for the provider URI rather than being
            // fixed.
            emailIntent.setType(context.getContentResolver().getType(uri));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.safe(subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.safe(body));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(emailIntent, title));
        } catch (Exception e) {
            Timber.e(e, "%s while shareBackupFile", e.getClass().getName());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Without a context no strings or preferences can be read, so the backup reports failure
        // at once.
        if (context == null)
            return false;

        publishProgress(context.getString(R.string.compressDatabaseDump));

        // Staging folder is the dump directory plus the device id, e.g. dumpDir/deviceId; the app
        // root is later copied one level deeper, into dumpDir/deviceId/deviceId.
        String backupStagingPath = IOUtils.getDBDumpDir() + File.separator + Settings.getInstance().getDeviceId();
        FileHelper.ensureFolderExists(backupStagingPath);
        // The database export uses the application instance rather than the context field.
        Context context = BaseApplication.getInstance();
        boolean isDBExported = PictbaseDB.exportDatabase(context, backupStagingPath);
        if (!isDBExported) {
            Crashlytics.logException(new Exception("Failed to dump the database..."));
            return false;
        }
        File storageDir = new File(IOUtils.getAppRootDir());

        // Preferences are written to their export file before the app root copy starts.
        exportSharedPreferencesToFile();

        // A failed copy is logged and fails the backup.
        try {
            FileUtils.copyDirectory(storageDir, new File(backupStagingPath + File.separator + Settings.getInstance().getDeviceId()));
        } catch (IOException ioe) {
            Timber.e(ioe);
            // If the app root does not exist, the copy failure is ignored and the backup goes on
            // with only the database dump.
            if (storageDir.exists()) return false;
        }

        // The whole staging folder, database export and copied app root together, becomes the
        // single dump file.
        boolean isZipFileComposed = FileHelper.zipFileAtPath(backupStagingPath, IOUtils.getDumpFile());

        // Staging cleanup runs only after a successful zip; a cleanup error is logged and reported
        // but the backup still counts as a success.
        if (isZipFileComposed)
            try {
                deleteRecursively(new File(backupStagingPath));
            } catch (Exception e) {
                Timber.e(e, "%s while BackupAsyncTask::doInBackground", e.getClass().getName());
                Crashlytics.logException(e);
            }
        else {
            Crashlytics.logException(new Exception("Failed to zip the db dump..."));
            return false;
        }
        return true;
    }

    /**
     * Serialises every entry of the default shared preferences as one JSON object through the
     * shared Moshi map adapter, writing through an Okio buffer that the finally block closes. If
     * the output file cannot be opened, the method logs and returns without writing anything.
     */
    private void exportSharedPreferencesToFile() {
        File out = new File(IOUtils.getUserSharedPreferencesFilePath());
        BufferedSink editBuffer = null;

        try {
            editBuffer = Okio.buffer(Okio.sink(out));
        } catch (FileNotFoundException e) {
            Timber.e(e, "%s while exportSharedPreferencesToFile", e.getClass().getName());
            return;
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        Map<String, ?> keys = prefs.getAll();

        JsonAdapter<Map> adapter = DAAConstants.INSTANCE.getMoshi().adapter(Map.class);
        try {
            adapter.toJson(editBuffer, keys);
        } catch (FileNotFoundException e) {
            Timber.e(e, "FileNotFoundException occurs");
        } catch (IOException e) {
            Timber.e(e, "IOException occurs");
        } finally {
            if (editBuffer != null) {
                try {
                    editBuffer.close();
                } catch (IOException e) {
                    Timber.e(e, "IOException occurs");
                }
            }

        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (context != null) {
                String message;
                if (result) {
                    message = String.format(context.getString(R.string.backupSuccess), IOUtils.getDumpFile());
                } else
                    message = context.getString(R.string.backupFailure);
                showResultDialog(message, result ? IOUtils.getDumpFile() : null, result);
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            ElvotiaLogger.log(Level.INFO, "SettingsActivity::onPostExecute", e);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);

        if(progress != null && progress.length > 0) {
            progressDialog.setMessage(progress[0]);
        }
        progressDialog.show();
    }

    public static final int DEFAULT_STATE = 0;
}
