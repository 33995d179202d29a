/*
 * Logs the current user out when the dialog's confirm button is pressed. For a known local user,
 * it first closes the session database. Outside demo mode, it then copies the structure, task and
 * context sync timestamps onto the stored user record. In demo mode, it instead deletes the app
 * entry, database, files and user. Afterwards it clears logout-related preferences, cleans the
 * in-memory repositories and API client, closes the database, releases the Koin session, and
 * relaunches the app's launch activity before finishing the current one.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.data.ApiDataRepository;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.TimeDataRepository;
import com.elvotia.core.data.dao.database.SessionRoomDatabase;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.settings.Settings;

import org.koin.java.standalone.KoinJavaComponent;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    /**
     * Must be an Activity, because onClick finishes it after starting the launch intent.
     */
    public final Context context;

    public LogoutClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Without a matching local user, the per-user steps are skipped, but preferences are still
        // cleared and the app still restarts.
        LocalUser lUser = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());

        if (lUser != null) {
            String databaseName = lUser.getDbId();
            KoinJavaComponent.<SessionRoomDatabase>get(SessionRoomDatabase.class).close();


            // Outside demo mode, keep the synchronization timestamps on the local user
            if(!Settings.isDemoMode()){
                // Each stored timestamp is text parsed as a long. Empty values are skipped, so the
                // user keeps its previous value, and a non-numeric value throws
                // NumberFormatException.
                String timestamp = Settings.getInstance().getLastStructureSynchronizationTimestamp(databaseName);
                if(!TextUtils.isEmpty(timestamp)) {
                    lUser.setTimestampStructure(Long.parseLong(timestamp));
                }

                timestamp = Settings.getInstance().getLastTaskSynchronizationTimestamp(Settings.getInstance().getPlatformURL(), databaseName);
                if(!TextUtils.isEmpty(timestamp)) {
                    lUser.setTimestampTask(Long.parseLong(timestamp));
                }

                timestamp = Settings.getInstance().getLastContextSynchronizationTimestamp(Settings.getInstance().getPlatformURL(), databaseName);
                if(!TextUtils.isEmpty(timestamp)) {
                    lUser.setTimestampContext(Long.parseLong(timestamp));
                }

                // The user record is saved before the shared timestamps are reset, so the copied
                // values survive the reset.
                LocalUserDAO.getInstance().update(lUser);
                Settings.getInstance().resetsetLastSynchronizationTimestamps();

            } else {
                // Demo mode leaves nothing behind: the app entry, the user's database, context
                // files, user row and custom app data are removed, then demo mode is turned off.
                AppDAO.getInstance().delete(Settings.getInstance().getAppId());

                // Delete user
                PictbaseDB.getInstance().destroyDb(context, lUser);
                IOUtils.deleteUserContextFiles(lUser);
                LocalUserDAO.getInstance().delete(lUser.getId());
                IOUtils.deleteCustomAppsData(Settings.getInstance().getAppId());

                Settings.setIsDemoMode(false);
            }


        }

        // destroy preferences
        Settings.getInstance().setBroadcastSubmissionsServerTime(0L);
        Settings.getInstance().setVerticalMetier(null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        // The same editor is reused, so each apply commits every removal made on it so far.
        preferencesEditor.remove("PREF_LAST_SYNC_DATE").apply();
        preferencesEditor.remove("connected_user_id").apply();
        preferencesEditor.remove("pref_current_app_id").apply();
        preferencesEditor.remove("device_id").apply();

        TimeDataRepository.INSTANCE.clean();
        ApiDataRepository.INSTANCE.clean();
        ElvotiaApi.INSTANCE.clean();
        PictbaseDB.getInstance().close();
        KoinJavaUtils.releaseSession();

        // Restart the app from its launch activity
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Clear-top plus new-task starts the entry activity in a fresh task, and finishing the
        // current activity takes it off the screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        ((Activity) context).finish();
    }
}
