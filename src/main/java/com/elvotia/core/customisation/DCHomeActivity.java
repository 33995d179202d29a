/*
 * Home screen built on CustomScreenActivity that keeps the database open, starts a synchronisation
 * when needed and keeps widget counters current. A sync request comes from the intent or the saved
 * state, and onResume also triggers one on migration or on the last-sync check. The sync activity
 * is started for a result, and its return rebuilds the screen. Local document and counter
 * broadcasts refresh every widget count, and each resume warns about documents with status 6.
 */
package com.elvotia.core.customisation;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvotia.core.R;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.login.GooglePlayServiceHelper;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.sync.DCSyncActivity;

import java.io.Serializable;
import java.util.List;

import timber.log.Timber;

public class DCHomeActivity extends CustomScreenActivity {
    /**
     * The same key is read from the launching intent's extra and from the saved instance state.
     */
    private static final String BUNDLE_KEY_SYNCHRONISATION_REQUESTED = "synch";
    private static final int SYNCHRONISATION_REQUEST_CODE = 12;

    /**
     * Saved in onSaveInstanceState, so a pending sync survives recreation of the activity.
     */
    private boolean syncRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or closed database is closed and reopened before the screen queries it.
        if (null == PictbaseDB.getInstance().getDB() || !PictbaseDB.getInstance().getDB().isOpen()) {
            PictbaseDB.getInstance().close();
            // reopen DB
            BaseApplication.getInstance().initializeDb();
        }

        // Check the Google Play Service
        GooglePlayServiceHelper.isAvailable(this);

        if (null == savedInstanceState) {
            syncRequested = getIntent().getBooleanExtra("synch", false);
        } else {
            syncRequested = savedInstanceState.getBoolean(BUNDLE_KEY_SYNCHRONISATION_REQUESTED, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(BUNDLE_KEY_SYNCHRONISATION_REQUESTED, syncRequested);
    }


    @Override
    protected void handleLocalIntentAction(Intent intent) {
        // Any intent that has an action refreshes the counters; the filters registered below
        // decide which actions arrive.
        if (null != intent && null != intent.getAction()) {
            for (CustomWidgetLayout layout : widgets) {
                layout.updateCounter();
            }
        }
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> localFilters) {
        if (localFilters != null) {
            localFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));
            localFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
            localFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPDATE"));
            localFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once true, the flag stays true until a sync actually starts; for example, while offline
        // it waits for a later resume.
        syncRequested = syncRequested
                || BaseApplication.getInstance().isAMigrationVersion()
                || checkLastSync();
        // A sync also needs a connection, no sync already running, and a launch that did not come
        // from the login process.
        if (syncRequested && NetworkHelper.isConnected() && !BaseApplication.isSyncing() && !getIntent().getBooleanExtra("fromLoginProcess", false)) {
            // The syncing flag is set and the migration flag cleared before launching, so the next
            // resume does not start a second sync.
            BaseApplication.setSyncing(true);
            BaseApplication.getInstance().setIsAMigrationVersion(false);
            Intent intent = new Intent(this, DCSyncActivity.class);
            startActivityForResult(intent, SYNCHRONISATION_REQUEST_CODE);
            syncRequested = false;
        }

        // finish() does not return from this method, so the status check below still runs on this
        // resume.
        if (TextUtils.isEmpty(Settings.getInstance().getDeviceId())) {
            finish();
        }

        try {
            String status = String.valueOf(6);
            // A failure in this query is logged at info level and the alert is skipped.
            List<Document> errorDocuments = DocumentDAO.getInstance().findAllByField("status", status, "");
            if (!errorDocuments.isEmpty()) { // show an alert if at least one document has this status
                // For example, 3 matching documents select the plural string for 3 and format the
                // number 3 into it.
                alert(String.format(getResources().getQuantityString(R.plurals.form_to_check_short, errorDocuments.size()), errorDocuments.size()));
            }
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SYNCHRONISATION_REQUEST_CODE:
                // Any result from the sync activity, including a cancel, rebuilds the screen.
                initializeScreen();
                break;
            default:
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return "home";
    }

    @Override
    protected void onBackgroundTaskStopped(BgTasksService.TaskEnum task,
                                           BaseApplication.TaskStatus returnValue,
                                           Serializable result,
                                           String cancelledErrorMessage,
                                           String failedErrorMessage) {
        super.onBackgroundTaskStopped(task, returnValue, result, cancelledErrorMessage, failedErrorMessage);

        BaseApplication app = getApp();
        // The task is invalidated after the parent has handled the stop, whatever the task type.
        app.invalidateTask(task);
    }
}
