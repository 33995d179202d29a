/*
 * Runs a full data synchronisation screen with one row per area: structures, lists, context,
 * tasks, reference and app. A fresh launch resets every row to a spinner, purges submissions in
 * the background and checks the network. It then fetches the remote app list and either matches
 * the locally selected app or asks the user to pick one, and runs FullSyncTask for that app.
 * Results come back as local broadcast intents in handleLocalIntentAction; each one clears a
 * per-area syncing flag, stores a result and cross-fades that row's spinner into a check or error
 * icon. FULL_SYNC_DONE clears the global syncing flag in BaseApplication and calls
 * updateFinalStatus, which either closes the screen after a second or shows the retry button. The
 * flags and results are saved and restored across recreation, and back presses are ignored while
 * BaseApplication reports a sync in progress.
 */
package elvotia.com.core.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.widget.IconTextView;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.service.FullSyncTask;
import elvotia.com.core.service.SubmissionPurgeTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.adapters.AppAdapter;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.UserDatabaseHelper;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.model.Token;

import java.util.Date;
import java.util.List;

/**
 * Subclasses NFCAwareActivity to receive local broadcasts through addLocalIntentFilters and
 * handleLocalIntentAction; NFC data itself is ignored.
 */
public class SyncActivity extends NFCAwareActivity {

    /**
     * Result icons for each area; setStatusIcon writes a check or exclamation glyph into them, and
     * crossFade swaps each one in for its spinner.
     */
    private IconTextView structStatus;
    private IconTextView statusList;
    private IconTextView statusContext;
    private IconTextView statusTasks;
    private IconTextView statusReference;
    private IconTextView statusApp;

    /**
     * Spinners for each area, tinted white in onCreate and made visible again each time
     * ensureDatabaseOpen starts a run.
     */
    private ProgressBar structProgress;
    private ProgressBar listsProgress;
    private ProgressBar tasksProgress;
    private ProgressBar contextProgress;
    private ProgressBar referenceProgress;
    private ProgressBar appProgress;

    /**
     * Shows the reference download count; its text is saved under refText so the count survives
     * recreation.
     */
    private TextView referenceText;

    /**
     * Row containers; the context row is only revealed when Settings enables context sync.
     */
    private RelativeLayout structuresContainer;
    private RelativeLayout listsContainer;
    private RelativeLayout tasksContainer;
    private RelativeLayout contextContainer;
    private RelativeLayout referenceContainer;
    private RelativeLayout appContainer;

    private TextView globalStatus;
    private Button retryButton;

    /**
     * True while an area still awaits its broadcast; set in onPreExecute of ensureDatabaseOpen and
     * cleared by the matching intent. onRestoreInstanceState uses them to apply a saved result
     * only to areas that had already finished.
     */
    private boolean syncingStruct;
    private boolean syncingList;
    private boolean syncingContext;
    private boolean syncingTask;
    private boolean syncingReference;
    private boolean syncingApp;

    /**
     * Last reported outcome of the run and of each area; updateFinalStatus needs all of them true,
     * except context when context sync is disabled.
     */
    private boolean syncDone;
    private boolean structResult;
    private boolean listResult;
    private boolean contextResult;
    private boolean taskResult;
    private boolean referenceResult;
    /**
     * Unlike the boolean results, 0 means success here; the FULL_APP handler defaults a missing
     * extra to 1, so an absent value counts as failure.
     */
    private int appResult;

    /**
     * Set once the flow has been started from onCreate; on restore, false makes every row
     * invisible and starts the flow again.
     */
    private boolean availabilityChecked;

    /**
     * Assigned in loadApps and reused by performSync, so performSync can only run after loadApps
     * has created it.
     */
    private FullSyncTask fullSyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate UI
        setContentView(R.layout.activity_sync);

        // Initialize views
        structProgress = (ProgressBar) findViewById(R.id.progress_struct);
        // Tints the indeterminate drawable white; the null checks skip tinting when the layout
        // lacks the bar or the bar has no indeterminate drawable.
        if (structProgress != null && structProgress.getIndeterminateDrawable() != null) {
            structProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }

        listsProgress = (ProgressBar) findViewById(R.id.progress_lists);
        if (listsProgress != null && listsProgress.getIndeterminateDrawable() != null) {
            listsProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }
        contextProgress = (ProgressBar) findViewById(R.id.progress_context);
        if (contextProgress != null && contextProgress.getIndeterminateDrawable() != null) {
            contextProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }
        tasksProgress = (ProgressBar) findViewById(R.id.progress_tasks);
        if (tasksProgress != null && tasksProgress.getIndeterminateDrawable() != null) {
            tasksProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }
        referenceProgress = (ProgressBar) findViewById(R.id.progress_reference);
        if (referenceProgress != null && referenceProgress.getIndeterminateDrawable() != null) {
            referenceProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }
        appProgress = (ProgressBar) findViewById(R.id.progress_app);
        if (appProgress != null && appProgress.getIndeterminateDrawable() != null) {
            appProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }

        structStatus = (IconTextView) findViewById(R.id.status_struct);
        statusList = (IconTextView) findViewById(R.id.status_list);
        statusContext = (IconTextView) findViewById(R.id.status_context);
        statusTasks = (IconTextView) findViewById(R.id.status_tasks);
        statusReference = (IconTextView) findViewById(R.id.status_reference);
        statusApp = (IconTextView) findViewById(R.id.status_app);

        referenceText = (TextView) findViewById(R.id.tv_ref);

        structuresContainer = (RelativeLayout) findViewById(R.id.container_structures);
        listsContainer = (RelativeLayout) findViewById(R.id.container_lists);
        contextContainer = (RelativeLayout) findViewById(R.id.container_context);
        tasksContainer = (RelativeLayout) findViewById(R.id.container_tasks);
        referenceContainer = (RelativeLayout) findViewById(R.id.container_reference);
        appContainer = (RelativeLayout) findViewById(R.id.container_app);

        // The branch below reveals rows only on a fresh start; after recreation,
        // onRestoreInstanceState sets their visibility instead.
        hideViews(structuresContainer, listsContainer, contextContainer, tasksContainer, referenceContainer, appContainer);

        globalStatus = (TextView) findViewById(R.id.global_status);
        retryButton = (Button) findViewById(R.id.btt_retry);

        // Manage screen
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureDatabaseOpen();
            }
        });

        // Only a fresh launch starts syncing here; a recreated activity takes its state from the
        // saved bundle.
        if (savedInstanceState == null) {
            structuresContainer.setVisibility(View.VISIBLE);
            // The context row stays hidden when context sync is off, matching updateFinalStatus,
            // which then ignores contextResult.
            if (Settings.getInstance().isSynchroContext()) {
                contextContainer.setVisibility(View.VISIBLE);
            }

            listsContainer.setVisibility(View.VISIBLE);
            tasksContainer.setVisibility(View.VISIBLE);
            appContainer.setVisibility(View.VISIBLE);
            referenceContainer.setVisibility(View.VISIBLE);

            availabilityChecked = true;
            ensureDatabaseOpen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the current time as the last sync date on every pause, whatever the outcome of
        // the sync.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        Date date = new Date();
        sharedPreferences.edit().putLong("PREF_LAST_SYNC_DATE", date.getTime()).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the application-wide syncing flag so onRestoreInstanceState can put it back before
        // deciding whether to redraw the final status.
        outState.putBoolean("isSyncing", BaseApplication.isSyncing());

        outState.putBoolean("isSyncingContext", syncingContext);
        outState.putBoolean("isSyncingTask", syncingTask);
        outState.putBoolean("isSyncingList", syncingList);
        outState.putBoolean("isSyncingStruct", syncingStruct);
        outState.putBoolean("isSyncingReference", syncingReference);
        outState.putBoolean("isSyncingApp", syncingApp);

        outState.putBoolean("checkAvailabilityDone", availabilityChecked);

        // Keeps the reference progress text; otherwise a recreated screen would lose the count
        // until the next progress broadcast.
        outState.putString("refText", referenceText.getText().toString());

        outState.putBoolean("resGlobal", syncDone);
        outState.putBoolean("resContext", contextResult);
        outState.putBoolean("resTask", taskResult);
        outState.putBoolean("resList", listResult);
        outState.putBoolean("resStruct", structResult);
        outState.putBoolean("resReference", referenceResult);
        outState.putInt("resApp", appResult);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the global flag first, because the isSyncing check near the end of this method
        // reads it.
        BaseApplication.setSyncing(savedInstanceState.getBoolean("isSyncing"));

        syncingTask = savedInstanceState.getBoolean("isSyncingTask");
        syncingContext = savedInstanceState.getBoolean("isSyncingContext");
        syncingList = savedInstanceState.getBoolean("isSyncingList");
        syncingStruct = savedInstanceState.getBoolean("isSyncingStruct");
        syncingReference = savedInstanceState.getBoolean("isSyncingReference");
        syncingApp = savedInstanceState.getBoolean("isSyncingApp");

        availabilityChecked = savedInstanceState.getBoolean("checkAvailabilityDone");

        referenceText.setText(savedInstanceState.getString("refText"));

        // Rows reappear only if the flow had been started; if not, the rows are kept invisible and
        // the flow starts from scratch.
        if (availabilityChecked) {
            structuresContainer.setVisibility(View.VISIBLE);
            if (Settings.getInstance().isSynchroContext()) {
                contextContainer.setVisibility(View.VISIBLE);
            } else {
                // Context sync may have been switched off since the save, so the row is hidden
                // again rather than left as it was.
                contextContainer.setVisibility(View.GONE);
            }

            listsContainer.setVisibility(View.VISIBLE);
            tasksContainer.setVisibility(View.VISIBLE);
            appContainer.setVisibility(View.VISIBLE);
            referenceContainer.setVisibility(View.VISIBLE);
        } else {
            structuresContainer.setVisibility(View.INVISIBLE);
            contextContainer.setVisibility(View.INVISIBLE);
            listsContainer.setVisibility(View.INVISIBLE);
            tasksContainer.setVisibility(View.INVISIBLE);
            referenceContainer.setVisibility(View.INVISIBLE);
            appContainer.setVisibility(View.INVISIBLE);

            ensureDatabaseOpen();
        }

        // A saved result is applied only to an area that had finished; areas still marked as
        // syncing are left for their broadcast to update.
        if (!syncingStruct) {
            structResult = savedInstanceState.getBoolean("resStruct");
            setStatusIcon(structResult, structStatus, structProgress);
        }
        if (!syncingList) {
            listResult = savedInstanceState.getBoolean("resList");
            setStatusIcon(listResult, statusList, listsProgress);
        }
        if (!syncingTask) {
            taskResult = savedInstanceState.getBoolean("resTask");
            setStatusIcon(taskResult, statusTasks, tasksProgress);
        }
        // Context is skipped entirely when context sync is disabled, leaving contextResult at its
        // default false, which updateFinalStatus then ignores.
        if (!syncingContext && Settings.getInstance().isSynchroContext()) {
            contextResult = savedInstanceState.getBoolean("resContext");
            setStatusIcon(contextResult, statusContext, contextProgress);
        }
        if (!syncingReference) {
            referenceResult = savedInstanceState.getBoolean("resReference");
            setStatusIcon(referenceResult, statusReference, referenceProgress);
        }
        if (!syncingApp) {
            appResult = savedInstanceState.getInt("resApp");
            // The app result is an int where 0 is success, so it is turned into a boolean for the
            // icon.
            setStatusIcon(appResult == 0, statusApp, appProgress);
        }

        syncDone = savedInstanceState.getBoolean("resGlobal");

        // The final status is redrawn only when no sync is running; otherwise FULL_SYNC_DONE will
        // call updateFinalStatus when it arrives.
        if (!BaseApplication.isSyncing()) {
            updateFinalStatus();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a sync runs, so the user cannot leave mid-run.
        if (!BaseApplication.isSyncing()) {
            super.onBackPressed();
        }
    }

    /**
     * Starts a run: resets the UI on the main thread, purges submissions on a background thread,
     * then either closes the screen when offline or continues to loadApps.
     */
    private void ensureDatabaseOpen() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                listsProgress.setVisibility(View.VISIBLE);
                tasksProgress.setVisibility(View.VISIBLE);
                structProgress.setVisibility(View.VISIBLE);
                appProgress.setVisibility(View.VISIBLE);
                referenceProgress.setVisibility(View.VISIBLE);

                // The context spinner and syncingContext follow the setting, so a disabled context
                // area is never waited on.
                if (Settings.getInstance().isSynchroContext()) {
                    contextProgress.setVisibility(View.VISIBLE);
                }

                statusContext.setVisibility(View.INVISIBLE);
                statusList.setVisibility(View.INVISIBLE);
                structStatus.setVisibility(View.INVISIBLE);
                statusTasks.setVisibility(View.INVISIBLE);
                statusReference.setVisibility(View.INVISIBLE);
                statusApp.setVisibility(View.INVISIBLE);

                retryButton.setVisibility(View.INVISIBLE);
                globalStatus.setVisibility(View.INVISIBLE);

                // The flags are raised before any broadcast can arrive, so a save during the run
                // records these areas as unfinished.
                syncingList = true;
                syncingTask = true;
                syncingStruct = true;
                syncingApp = true;
                syncingContext = Settings.getInstance().isSynchroContext();
                syncingReference = true;

                // Raising the global flag here also blocks the back button for the rest of the
                // run.
                BaseApplication.setSyncing(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The purge runs before the network check, so it happens even when the screen then
                // closes for lack of connection.
                SubmissionPurgeTask.execute();
                return null;
            }

            protected void onPostExecute(Void r) {
                // Offline: the global flag is cleared and the screen closes instead of showing the
                // retry button.
                if (!NetworkHelper.isConnected(SyncActivity.this)) {
                    Toast.makeText(SyncActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    BaseApplication.setSyncing(false);
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    loadApps();
                }
            }
        }.execute();
    }

    /**
     * Creates the FullSyncTask that performSync reuses, fetches the remote apps on a background
     * thread and picks which app to sync.
     */
    private void loadApps() {
        fullSyncTask = new FullSyncTask(this);
        new AsyncTask<Void, Void, List<App>>() {

            @Override
            protected List<App> doInBackground(Void... params) {
                return fullSyncTask.syncApps();
            }

            @Override
            protected void onPostExecute(List<App> apps) {
                // A null or empty app list ends the flow with the error status and retry button.
                if (apps == null || apps.isEmpty()) {
                    BaseApplication.setSyncing(false);
                    globalStatus.setText(R.string.error_sync);
                    globalStatus.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                } else {
                    // Looks up the locally selected app; only when it belongs to the current
                    // platform URL does the code try to match one of the remote apps to it.
                    App app = AppDAO.getInstance().findByPrimaryKey(Settings.getInstance().getAppId());

                    if (app != null && app.getPlatformUrl().equals(Settings.getInstance().getPlatformURL())) {
                        // For example, with remote apps 7 and 9, if the local app found for remote
                        // id "9" on this platform has the id stored in Settings, app 9 is synced
                        // and the loop stops.
                        for (App remoteApp : apps) {
                            App localApp = AppDAO.getInstance().findByRemoteIdAndPlatform(remoteApp.getAppId().toString(), Settings.getInstance().getPlatformURL());
                            if (localApp != null && localApp.getId().equals(Settings.getInstance().getAppId())) {
                                performSync(remoteApp.getAppId());
                                return;
                            }
                        }

                        //Il n'y a pas de local qui corresponde à une remote
                        if (apps.size() == 1) {
                            performSync(apps.get(0).getAppId());
                        } else {
                            showAppPicker(apps);
                        }
                    } else {
                        // The stored app is missing or belongs to another platform, so the user
                        // always chooses, even when there is only one app.
                        showAppPicker(apps);
                    }
                }
            }
        }.execute();
    }

    /**
     * The dialog cannot be cancelled, so the flow waits until the user picks an app; -1 means no
     * row is preselected, and which indexes into apps. It is not shown once the activity is
     * finishing.
     */
    private void showAppPicker(final List<App> apps) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.select_app).setCancelable(false).setSingleChoiceItems(new AppAdapter(this, apps), -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                performSync(apps.get(which).getAppId());
            }
        });
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Runs the sync for the chosen remote app on a background thread. A ServiceException leaves
     * the result null.
     */
    private void performSync(final Long remoteAppId) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                Boolean result = null;
                try {
                    fullSyncTask.setRemoteAppId(remoteAppId);
                    result = fullSyncTask.perform();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Custom settings are reloaded after every attempt, successful or not.
                Settings.getInstance().loadCustomSettings(false);

                // The null check avoids unboxing a null result; on false or null the screen stays
                // open with whatever the broadcasts reported.
                if (result != null && result && !isFinishing()) {
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Handles each broadcast registered in addLocalIntentFilters: area results update that row,
     * progress updates the reference text, and the done intent closes the run.
     */
    @Override
    protected void handleLocalIntentAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("com.elvotia.pictbase.intent.FULL_SYNC_CONTEXT".equals(action)) {
                // Boolean results default to false, so a broadcast without the extra marks the
                // area as failed.
                contextResult = intent.getBooleanExtra("res", false);
                syncingContext = false;

                setStatusIcon(contextResult, statusContext, contextProgress);

            } else if ("com.elvotia.pictbase.intent.FULL_SYNC_LIST".equals(action)) {
                listResult = intent.getBooleanExtra("res", false);
                syncingList = false;

                setStatusIcon(listResult, statusList, listsProgress);

            } else if ("com.elvotia.pictbase.intent.FULL_SYNC_STRUCTURES".equals(action)) {
                structResult = intent.getBooleanExtra("res", false);
                syncingStruct = false;

                setStatusIcon(structResult, structStatus, structProgress);

            } else if ("com.elvotia.pictbase.intent.FULL_SYNC_TASKS".equals(action)) {
                taskResult = intent.getBooleanExtra("res", false);
                syncingTask = false;

                setStatusIcon(taskResult, statusTasks, tasksProgress);

            } else if ("com.elvotia.pictbase.intent.FULL_SYNC_REFERENCE".equals(action)) {
                referenceResult = intent.getBooleanExtra("res", false);
                syncingReference = false;

                setStatusIcon(referenceResult, statusReference, referenceProgress);

            } else if ("com.elvotia.pictbase.intent.FULL_APP".equals(action)) {
                // The app result defaults to 1, which counts as failure because only 0 is success.
                appResult = intent.getIntExtra("res", 1);
                syncingApp = false;

                setStatusIcon(appResult == 0, statusApp, appProgress);

            } else if ("com.elvotia.pictbase.intent.REF_PROGRESS_COUNT".equals(action)) {
                // For example, nbDl 12 and totalCount 40 give the reference label followed by "
                // 12/40".
                int totalCount = intent.getIntExtra("totalCount", 0);
                int nbDl = intent.getIntExtra("nbDl", 0);

                referenceText.setText(getString(R.string.reference) + " " + nbDl + "/" + totalCount);

            } else if ("com.elvotia.pictbase.intent.FULL_SYNC_DONE".equals(action)) {
                // Clearing the global flag here makes the back button work again, whatever the
                // result.
                syncDone = intent.getBooleanExtra("res", false);

                BaseApplication.setSyncing(false);

                String message = intent.getStringExtra("message");

                // The password prompt is shown and updateFinalStatus still runs below it, so the
                // error and retry button appear behind the dialog unless every result is true.
                if (message != null && message.equals("com.elvotia.pictbase.intent.REQUEST_USER_PASSWORD")) {
                    showPasswordDialog();
                }

                updateFinalStatus();
            }
        }
    }

    /**
     * Asks for the account password and checks it by requesting a token in the background. On
     * success it stores the password and starts the whole flow again; on failure it shows an
     * error. With no connected account, OK does nothing more.
     */
    private void showPasswordDialog() {
        View v = getLayoutInflater().inflate(R.layout.password_dialog, null);

        final EditText passwordField = (EditText) v.findViewById(R.id.password_text);

        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.password_dialog_title)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, int which) {
                        final Account account = UserDatabaseHelper.getConnectedAccount(SyncActivity.this);
                        if (account != null) {
                            final ElvotiaV3WS ws = new ElvotiaV3WS();
                            final String password = passwordField.getText().toString();

                            new AsyncTask<Void, Void, Token>() {

                                @Override
                                protected Token doInBackground(Void... params) {
                                    return ws.requestToken(account.name, password);
                                }

                                @Override
                                protected void onPostExecute(Token token) {
                                    if (token != null) {
                                        AccountManager manager = AccountManager.get(SyncActivity.this);
                                        // The password is stored only after the server returned a
                                        // token for it.
                                        manager.setPassword(account, password);
                                        ensureDatabaseOpen();
                                    } else {
                                        alert(getString(R.string.password_incorrect));
                                    }

                                    dialog.dismiss();
                                }
                            }.execute();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    // Cancelling closes the sync screen instead of returning to the error state.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Decides the outcome from the stored results: for example, with every area true, appResult 0,
     * context sync off and contextResult false, the run counts as complete. Any false result, or
     * an appResult of 1, shows the error and retry button.
     */
    private void updateFinalStatus() {
        if (syncDone && taskResult && structResult && listResult && appResult == 0 && (contextResult || !Settings.getInstance().isSynchroContext()) && referenceResult) {
            globalStatus.setText(getString(R.string.sync_complete));
            globalStatus.setVisibility(View.VISIBLE);

            // Closes the screen one second later, so the completion message stays visible briefly;
            // the isFinishing check avoids calling finish twice.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }, 1000);
        } else {
            globalStatus.setText(R.string.error_sync);
            globalStatus.setVisibility(View.VISIBLE);

            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
        if (intentFilters != null) {
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_SYNC_CONTEXT"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_SYNC_LIST"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_SYNC_STRUCTURES"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_SYNC_TASKS"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_SYNC_REFERENCE"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_APP"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.REF_PROGRESS_COUNT"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.FULL_SYNC_DONE"));
        }
    }

    /**
     * Runs two 500 ms animators together: toView scales from 0 to 1 and becomes visible on the
     * first frame above 0, while fromView scales from 1 to 0 and is set invisible at exactly 0.
     * Halfway through, both views are at half scale.
     */
    private void crossFade(final View fromView, final View toView) {
        ValueAnimator appear = new ValueAnimator();
        appear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();

                toView.setScaleX(progress);
                toView.setScaleY(progress);

                // Only an INVISIBLE view is revealed, so a view that is GONE stays gone even while
                // its scale grows.
                if (toView.getVisibility() == View.INVISIBLE && progress > 0) {
                    toView.setVisibility(View.VISIBLE);
                }
            }
        });
        appear.setFloatValues(0, 1);
        appear.setDuration(500);
        appear.start();

        ValueAnimator disappear = new ValueAnimator();
        disappear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 1 down to 0, so it reaches exactly 0 on the last
                // frame, which is what hides the spinner.
                float progress = (Float) animation.getAnimatedValue();

                fromView.setScaleX(progress);
                fromView.setScaleY(progress);

                if (progress == 0) {
                    fromView.setVisibility(View.INVISIBLE);
                }
            }
        });
        disappear.setFloatValues(1, 0);
        disappear.setDuration(500);
        disappear.start();
    }

    /**
     * Sets an Iconify glyph (check or exclamation circle) and its colour, then cross-fades from
     * the area's spinner to the icon.
     */
    private void setStatusIcon(boolean success, IconTextView icon, ProgressBar progress) {
        String status = success ? "{fa-check-circle}" : "{fa-exclamation-circle}";
        int color = success ? R.color.status_uploaded : R.color.light_red;

        icon.setText(status);
        icon.setTextColor(getResources().getColor(color));
        crossFade(progress, icon);
    }

    /**
     * NFC data is not used on this screen.
     */
    @Override
    public void handleNFCData(NFCModel model) { }
}
