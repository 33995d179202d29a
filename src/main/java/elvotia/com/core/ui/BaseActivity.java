/*
 * Gives its subclass activities a shared theme, fonts, navigation drawer, snackbar messages,
 * logging and lifecycle handling. In onCreate it applies the theme, reopens the database when the
 * user is logged in, and registers one local broadcast receiver for a fixed set of actions plus
 * any a subclass adds. It also forwards a background-task result carried by the launching intent
 * to onBackgroundTaskStopped; onDestroy unregisters the receiver. The receiver answers sync,
 * deletion and logout broadcasts with counter refreshes, snackbars, progress dialogs or
 * confirmation dialogs whose buttons run work on an AsyncTask and report back. Calling
 * setContentView with a layout id builds the drawer, toolbar, version label and user header from
 * whichever of those views the layout contains.
 */
package elvotia.com.core.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.BgTasksService;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LocalUserDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.appcustomization.AppDAO;
import elvotia.com.core.menu.DrawerItemClickListener;
import elvotia.com.core.menu.DrawerMenuEntry;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.LocalUser;
import elvotia.com.core.model.appcustomization.App;
import elvotia.com.core.service.DeleteDocumentTask;
import elvotia.com.core.service.DeleteTask;
import elvotia.com.core.service.ImportSubmissionTask;
import elvotia.com.core.service.UploadDocumentTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.settings.SettingsActivity;
import elvotia.com.core.ui.adapters.DrawerMenuAdapter;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.PictbaseDB;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Bundle keys under which informMsg and alertMsg survive recreation; onSaveInstanceState
     * writes each only when it is non-null, and onRestoreInstanceState reads them back, getting
     * null for a key that was never written.
     */
    protected static final String STATE_DIALOG_INFORM_MSG = "BgTaskActivity.dialogInformMsg";
    protected static final String STATE_DIALOG_ALERT_MSG = "BgTaskActivity.dialogAlertMsg";
    /**
     * Dialog id that onCreateDialog turns into the admin password prompt; SETTINGS_REQUEST_CODE is
     * the request code that prompt uses when it opens the settings screen.
     */
    public static final int ASK_ADMIN_PASSWORD = 20;
    public static final int SETTINGS_REQUEST_CODE = 100;
    /**
     * Derived in onCreate: true exactly when savedInstanceState is null.
     */
    protected boolean isCleanStart;      // Allows to know whether or not the Activity was restored (and not cleanly restarted).
    /**
     * Set true in onResume and false in both onPause and onStop, so subclasses can tell whether
     * the screen is currently in the foreground.
     */
    protected boolean isVisible;
    private String informMsg;
    private String alertMsg;
    private String tag;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Stays null until initializeDrawerMenu finds a drawer layout, which is why the receiver
     * checks it before asking for a counter refresh.
     */
    private DrawerMenuAdapter drawerAdapter = null;
    private List<DrawerMenuEntry> drawerEntries;
    /**
     * Kept as a field so that the LOGOUT_DONE branch can dismiss the same dialog the
     * LOGOUT_PENDING branch opened.
     */
    private ProgressDialog logoutProgressDialog;

    /**
     * A single receiver serves every registered action: the built-in actions are handled by the
     * branches below, and any other action a subclass registered through addLocalIntentFilters
     * falls through to handleLocalIntentAction.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts without an action are ignored, since every branch is chosen by comparing
            // the action string.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                if ("com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE".equals(action)) {
                    if (drawerAdapter != null) {
                        drawerAdapter.notifyDataSetChanged();
                    }
                } else if ("com.elvotia.pictbase.intent.CONTEXT_SYNCING".equals(action)) {
                    inform(getString(R.string.update_context));
                } else if ("com.elvotia.pictbase.intent.CONTEXT_SYNCED".equals(action)) {
                    // The optional message is shown only when non-empty; each uuid array opens its
                    // own dialog, so a sync that reports both deletions and updates stacks two
                    // dialogs on screen.
                    String msg = intent.getStringExtra("message");
                    if (!TextUtils.isEmpty(msg)) {
                        inform(msg);
                    }
                    String[] uuidsDeleted = intent.getStringArrayExtra("uuidsDeleted");
                    if (uuidsDeleted != null && uuidsDeleted.length > 0){
                        showContextDeleteConflict(uuidsDeleted);
                    }
                    String[] uuidsUpdated = intent.getStringArrayExtra("uuidsUpdated");
                    if (uuidsUpdated != null && uuidsUpdated.length > 0){
                        showContextUpdateConflict(uuidsUpdated);
                    }
                    // Unlike the other built-in actions, CONTEXT_SYNCED is also handed to
                    // subclasses after the shared handling, so they can refresh their own data.
                    handleLocalIntentAction(intent);
                } else if ("com.elvotia.pictbase.intent.TASK_DELETE".equals(action)) {
                    String deleteMsg = intent.getStringExtra("message");
                    // Defaults to -1 when the extra is absent, and that value is passed unchanged
                    // to the delete dialog.
                    Long taskId = intent.getLongExtra("taskId", -1L);
                    showTaskDeleteDialog(deleteMsg, taskId);
                } else if ("com.elvotia.pictbase.intent.DELETED_ON_BO".equals(action)) {
                    // The document lookup inside the dialog method can throw DAOException; it is
                    // only printed, and then no dialog appears.
                    try {
                        String submissionId = intent.getStringExtra("submission_id");
                        showDeletedOnBackOfficeDialog(submissionId);
                    } catch (DAOException e){
                        e.printStackTrace();
                    }
                } else if ("com.elvotia.pictbase.intent.LOGOUT_PENDING".equals(action)) {
                    // The guard keeps a second indeterminate dialog from stacking on the first
                    // when LOGOUT_PENDING arrives more than once.
                    if (logoutProgressDialog == null || !logoutProgressDialog.isShowing()){
                        logoutProgressDialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.please_wait), true);
                    }
                } else if ("com.elvotia.pictbase.intent.LOGOUT_DONE".equals(action)) {
                    if (logoutProgressDialog != null && logoutProgressDialog.isShowing()){
                        logoutProgressDialog.dismiss();
                    }
                } else {
                    handleLocalIntentAction(intent);
                }
            }
        }
    };

    /**
     * Built lazily by getIntentFilter and reused afterwards, so the subclass hook that adds
     * filters runs only once per instance.
     */
    private List<IntentFilter> intentFilters = null;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Ids other than ASK_ADMIN_PASSWORD fall back to the framework implementation.
        switch (id) {
            case ASK_ADMIN_PASSWORD:
                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView.
                final View passwordLayout = getLayoutInflater().inflate(R.layout.password_dialog, null);
                final EditText passwordText = (EditText) passwordLayout.findViewById(R.id.password_text);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.password_dialog_title)
                        .setView(passwordLayout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                                // The dialog is dismissed first; then the typed text is compared
                                // with the stored admin password, and a match opens
                                // SettingsActivity for a result while a mismatch shows an alert
                                // snackbar.
                                dlg.dismiss();
                                // compare the stored password
                                if (passwordText.getText().toString().equals(getApp().getSettings().getAdminPassword())) {
                                    // lancer l'écran d'administration
                                    Intent i = new Intent(BaseActivity.this, SettingsActivity.class);
                                    startActivityForResult(i, SETTINGS_REQUEST_CODE);
                                } else {
                                    alert(getString(R.string.password_incorrect));
                                }
                                // The field is cleared in both branches and in the cancel listener
                                // because a dialog created through onCreateDialog is kept and
                                // reused on later shows, so without clearing, the previous entry
                                // would reappear.
                                passwordText.getText().clear();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        passwordText.getText().clear();
                    }
                })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Popup de confirmation de suppression des contexte impacté par la suppression
     * @param uuidsDeleted UUID des contexte sur le téléphone
     */
    private void showContextDeleteConflict(final String[] uuidsDeleted) {

        // Ignore only dismisses; Delete runs the lookup and deletion on an AsyncTask so the
        // database work stays off the main thread.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(R.string.conflit_del_contexte);
        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.delete_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<String[], Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    protected Boolean doInBackground(String[]... params) {
                        return deleteDocuments(params);
                    }

                    // Each uuid is mapped to its local document id, with -1 for uuids that no
                    // longer match a document; for example, uuids [a, b] where only a exists give
                    // ids [idOfA, -1].
                    protected Boolean deleteDocuments(String[]... uuidsArray) {
                        Boolean success;
                        try {
                            String[] uuids = uuidsArray[0];
                            long[] ids = new long[uuids.length];

                            for(int i=0; i < uuids.length ; i++){
                                String uuid = uuids[i];
                                Document document = DocumentDAO.getInstance().findByUuid(uuid);
                                if(document != null){
                                    ids[i] = document.getId();
                                } else {
                                    ids[i] = -1;
                                }
                            }
                            // The whole id array, including any -1 entries, goes to a single
                            // DeleteDocumentTask.
                            DeleteDocumentTask deleteTask = new DeleteDocumentTask(BaseActivity.this, ids, false);
                            deleteTask.perform();
                            success = true;

                        } catch (ServiceException e) {
                            // A ServiceException yields false, and showDeleteDone then shows
                            // nothing, so a failed deletion gives no message.
                            success = false;
                        }

                        return success;
                    }

                    protected void onPostExecute(Boolean success) {
                        showDeleteDone(success);
                    }

                    protected void showDeleteDone(Boolean success) {
                        if (success) {
                            inform(getString(R.string.delete_items_success_msg));
                        }
                    }
                }.execute(uuidsDeleted);
            }
        });
        final android.support.v7.app.AlertDialog deleteDialog  = builder.create();
        deleteDialog.show();
    }

    /**
     * Méthode qui affiche le dialog pour une submission supprimé sur le backoffice
     * @param uuid uuid de la soumission sur le backoffice
     * @throws DAOException
     */
    private void showDeletedOnBackOfficeDialog(final String uuid) throws DAOException {
        // The lookup runs on the main thread inside the receiver; when no local document has this
        // uuid, no dialog is shown at all.
        final Document document = DocumentDAO.getInstance().findByUuid(uuid);

        if(document != null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
            builder.setTitle(getString(R.string.warning));
            builder.setMessage(R.string.msg_doc_del_on_bo);
            builder.setNegativeButton(R.string.force_send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    new AsyncTask<Void, Void, Boolean>() {

                        protected Boolean doInBackground(Void... params) {
                            return forceSendDocument(params);
                        }

                        // The force-send path uploads the local document by id; any exception is
                        // printed and turns into false.
                        protected Boolean forceSendDocument(Void... params) {
                            Boolean success = false;
                            try {
                                UploadDocumentTask uploadDocument = new UploadDocumentTask(BaseActivity.this, document.getId(), null, -1, null, null, true);
                                success = uploadDocument.call();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return success;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // The document-update broadcast is sent whatever success is, so
                            // listeners reload that document's state after every attempt.
                            notifyUploaded(success);
                        }

                        protected void notifyUploaded(Boolean success) {
                            BroadcastHelper.notifyDocumentUpdate(BaseActivity.this, document.getId());
                        }
                    }.execute();
                }
            });

            builder.setPositiveButton(R.string.del_sub, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<String, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        protected Boolean doInBackground(String... params) {
                            return deleteSubmission(params);
                        }

                        // The document is looked up again by uuid in the background; success stays
                        // true even when it is already gone, because only a ServiceException sets
                        // false.
                        protected Boolean deleteSubmission(String... uuidsArray) {
                            Boolean success;
                            try {
                                String uuid = uuidsArray[0];

                                Document doc = DocumentDAO.getInstance().findByUuid(uuid);
                                if (doc != null) {
                                    DeleteDocumentTask deleteTask = new DeleteDocumentTask(BaseActivity.this, new long[]{doc.getId()}, false);
                                    deleteTask.perform();
                                }
                                success = true;
                            } catch (ServiceException e) {
                                success = false;
                            }

                            return success;
                        }

                        protected void onPostExecute(Boolean success) {
                            onDeleteDone(success);
                        }

                        protected void onDeleteDone(Boolean success) {
                            if (success) {
                                inform(getString(R.string.submission_delete_done));
                            }
                        }
                    }.execute(uuid);
                }
            });

            final android.support.v7.app.AlertDialog deleteDialog  = builder.create();
            deleteDialog.show();
        }
    }

    /**
     * Popup de confirmation de "updtate" des contexte impacté par la suppression
     * Permet de mettre à jour les soumissions des contextes qui ont été changé en conflits
     * @param uuidsUpdated UUID des contextes sur le téléphone à mettre à jour
     */
    private void showContextUpdateConflict(final String[] uuidsUpdated) {

        // Ignore only dismisses; Update re-imports each listed submission on an AsyncTask and, on
        // success, broadcasts a general document update.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(R.string.context_update_conflict);
        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<String[], Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    protected Boolean doInBackground(String[]... params) {
                        return importSubmissions(params);
                    }

                    // Imports run one after another, and the first ServiceException ends the loop;
                    // with three uuids where the second fails, the third is never imported and no
                    // message appears.
                    protected Boolean importSubmissions(String[]... uuidsArray) {
                        Boolean success;
                        try {
                            String[] uuids = uuidsArray[0];

                            for(int i=0; i < uuids.length ; i++){
                                new ImportSubmissionTask(BaseActivity.this, uuids[i]).perform();
                            }
                            success = true;
                        } catch (ServiceException e) {
                            success = false;
                        }

                        return success;
                    }

                    protected void onPostExecute(Boolean success) {
                        onImportDone(success);
                    }

                    protected void onImportDone(Boolean success) {
                        if (success) {
                            // The broadcast carries a null document id rather than any single id,
                            // since several submissions may have changed.
                            inform(getString(R.string.update_done));
                            BroadcastHelper.notifyDocumentUpdate(BaseActivity.this, null);
                        }
                    }
                }.execute(uuidsUpdated);
            }
        });
        final android.support.v7.app.AlertDialog deleteDialog  = builder.create();
        deleteDialog.show();
    }


    /**
     * Popup de confirmation de suppression d'une tâche
     * @param message message de l'alerte
     * @param taskId id de la tâche sur le téléphone
     */
    private void showTaskDeleteDialog(String message, long taskId) {
        // Copied into a final local so the anonymous listener and AsyncTask can capture it.
        final long taskIdToDelete = taskId;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.delete_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    protected Boolean doInBackground(Void... params) {
                        return deleteTask(params);
                    }

                    // success is the value perform returns, so a false result, like a
                    // ServiceException, leaves the screen without any message.
                    protected Boolean deleteTask(Void... params) {
                        Boolean success;
                        try {
                            DeleteTask deleteTask = new DeleteTask(BaseActivity.this, taskIdToDelete);
                            success = deleteTask.perform();
                        } catch (ServiceException e) {
                            success = false;
                        }

                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        onTaskDeleted(success);
                    }

                    protected void onTaskDeleted(Boolean success) {
                        if (success) {
                            inform(getString(R.string.task_deleted_msg));
                            // After a successful deletion, a task-update broadcast with both
                            // arguments null is sent so that task lists can reload.
                            BroadcastHelper.notifyTaskUpdate(BaseActivity.this, null, null);
                        }
                    }
                }.execute();
            }
        });
        final android.support.v7.app.AlertDialog deleteTaskDialog  = builder.create();
        deleteTaskDialog.show();
    }

    /**
     * Because onCreate calls this, a subclass's addLocalIntentFilters runs during
     * BaseActivity.onCreate, before any code the subclass places after its super.onCreate call, so
     * it cannot rely on fields set there.
     */
    protected List<IntentFilter> getIntentFilter() {
        if (intentFilters == null) {
            intentFilters = new ArrayList<IntentFilter>();
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCING"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.TASK_DELETE"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DELETED_ON_BO"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.LOGOUT_PENDING"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.LOGOUT_DONE"));

            // Subclass filters are appended to the same list, so they reach the shared receiver,
            // whose final branch forwards them to handleLocalIntentAction.
            addLocalIntentFilters(intentFilters);
        }
        return intentFilters;
    }

    /**
     * Surchargee cette methode pour eventuellement ajouter vos propres actions.
     * @param intentFilters l'ensemble des actions que vous voulez pouvoir capturer en plus de celle du parents
     * @see BaseActivity#handleLocalIntentAction(android.content.Intent)
     */
    protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
    }

    /**
     * Surcharger cette methode pour eventuellement capturer vos propres actions.
     * @param intent l'action capturee
     * @see BaseActivity#addLocalIntentFilters(java.util.List)
     */
    protected void handleLocalIntentAction(Intent intent) {
    }

    /**
     * Ajoute une liste de filtre a une liste de receiver.
     * @param iReceivers : les receivers qui captureront des actions.
     * @param iFilters la liste des filtres a associer a chaque receiver
     */
    protected void registerReceivers(BroadcastReceiver iReceivers, List<IntentFilter> iFilters) {
        // The same receiver is registered once per filter; a null receiver, a null list or an
        // empty list registers nothing.
        if(iReceivers != null && iFilters != null && !iFilters.isEmpty()) {
            for (IntentFilter iFilter : iFilters) {
                LocalBroadcastManager.getInstance(this).registerReceiver(iReceivers, iFilter);
            }
        }
    }

    /**
     * A single LocalBroadcastManager unregister call removes the receiver from every filter it was
     * registered with, so one call undoes all of registerReceivers.
     */
    protected void unregisterReceivers(BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that windows and views created afterwards
        // pick it up.
        setTheme(Settings.getInstance().getTheme());
        super.onCreate(savedInstanceState);

        // Computed before anything else reads it, so subclasses can already test it after their
        // super.onCreate call.
        isCleanStart = savedInstanceState == null;
        logInfo("onCreate: isCleanStart = " + isCleanStart);
        // Reopened before the receivers are registered and before any background result is
        // handled, because both paths can reach the database.
        ensureDatabaseOpen();
        registerReceivers(intentReceiver, getIntentFilter());

        // The launching intent may carry a background task's result; it is passed on only when
        // both the task id and status extras are present.
        if (isBgServiceIntent(getIntent())) {
            handleBackgroundTaskIntent(getIntent());
        }
    }

    @Override
    public void setContentView(int layoutResID) {

        // Every layout set by resource id also rebuilds the drawer; the overloads taking a View
        // are not overridden here, so they skip this setup.
        super.setContentView(layoutResID);
        initializeDrawerMenu();
    }

    protected void initializeDrawerMenu() {

        // Each findViewById may return null, and the method checks the version label, toolbar and
        // drawer before using them, so layouts lacking any of them still work.
        drawerLayout = ((DrawerLayout) findViewById(R.id.drawer_layout));
        TextView version = (TextView)findViewById(R.id.num_version);

        if (version != null) {
            try {
                // The scheme-and-api prefix and the platform domain suffix are stripped from the
                // configured URL, leaving only the part of the host between them, which is shown
                // after " - "; the default platform URL shows no suffix at all.
                String url = Settings.getInstance().getPlatformURL();
                url = url.replace("https://api-", "");
                url = url.replace("http://api-", "");
                url = url.replace(".platform.example/", "");
                url = url.replace(".platform.example", "");

                // Default platform: show no suffix
                if(Settings.getInstance().getPlatformURL().equals("https://api.platform.example")){
                    url = "";
                } else {
                    url = " - " + url;
                }

                PackageInfo pInfo = null;
                // The label reads "v", the version name, the version code in brackets, then the
                // suffix; for example, name 2.3 and code 41 on the default platform give "v2.3
                // (41)".
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = pInfo.versionName;
                int versionCode = pInfo.versionCode;

                version.setText("v"+versionName+ " (" + versionCode + ")" + url);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        // Initialize Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The toolbar becomes the support action bar, with its title hidden and the home
            // button shown so the drawer toggle can use it.
            setSupportActionBar(toolbar);
            // hide custom drawer title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (drawerLayout != null) {
            // A layout that has a drawer_layout is expected to also contain the left_drawer list,
            // since drawerList is used without a null check.
            drawerList = (ListView) findViewById(R.id.left_drawer);
            // set a custom shadow that overlays the main content when the drawer opens
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // The entries come from the application; the same list is later scanned by
            // setSyncProgressHidden to find the synchronization row.
            drawerEntries = getApp().getNonCustomDrawerMenuEntries();

            // populate the drawer menu
            drawerAdapter = new DrawerMenuAdapter(this, R.layout.drawer_list_item, R.id.title, drawerEntries);
            drawerList.setAdapter(drawerAdapter);

            // set a listener for drawer menu item click
            drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

            // The user header is shown only in multi-user history mode; otherwise it is hidden if
            // the layout has one.
            if(!PictBaseApplication.getInstance().isMultiUserHistory()) {
                RelativeLayout drawerLayoutUser = (RelativeLayout)findViewById(R.id.layout_user);
                if(drawerLayoutUser != null) {
                    drawerLayoutUser.setVisibility(View.GONE);
                }
            }
            else {
                // The connected user's record is looked up by the stored key; when none is found,
                // the header is hidden.
                LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());
                if (user != null) {
                    App app = AppDAO.getInstance().findByPrimaryKey(user.getAppId());
                    ((TextView) findViewById(R.id.first_name)).setText(user.getFirstName());
                    ((TextView) findViewById(R.id.last_name)).setText(user.getLastName());

                    CircleImageView imgUser = (CircleImageView) findViewById(R.id.img_user);

                    // The header picture is chosen in order: the app's logo, loaded from a local
                    // file path with Picasso together with the app's name; otherwise the user's
                    // initials; otherwise an empty round badge. The last two show the business
                    // vertical's name.
                    if(app != null && !TextUtils.isEmpty(app.getLogo())){
                        ((TextView) findViewById(R.id.company)).setText(app.getName());
                        Picasso.with(BaseActivity.this).load(new File(app.getLogo())).into(imgUser);
                    }
                    else if(!TextUtils.isEmpty(user.getLastName()) && !TextUtils.isEmpty(user.getFirstName()) )  {
                        ((TextView) findViewById(R.id.company)).setText(Settings.getInstance().getVerticalMetier().getName());
                        // The initials are the upper-cased first character of each name; for
                        // example, a first name starting with j and a last name starting with d
                        // give "JD" inside a 48 by 48 round badge.
                        TextDrawable textDrawable = TextDrawable.builder().beginConfig()
                                .height(48)
                                .width(48)
                                .endConfig()
                                .buildRound(user.getFirstName().substring(0,1).toUpperCase()+user.getLastName().substring(0,1).toUpperCase(), getResources().getColor(R.color.my_primary));

                        imgUser.setImageDrawable(textDrawable);
                    } else {
                        ((TextView) findViewById(R.id.company)).setText(Settings.getInstance().getVerticalMetier().getName());
                        TextDrawable textDrawable = TextDrawable.builder().beginConfig()
                                .height(48)
                                .width(48)
                                .endConfig()
                                .buildRound("", getResources().getColor(R.color.my_primary));

                        imgUser.setImageDrawable(textDrawable);
                    }
                    findViewById(R.id.layout_user).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.layout_user).setVisibility(View.GONE);
                }
            }

            // The toggle links the toolbar's home button to the drawer; R.string.home serves as
            // both the open and close accessibility description.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.home, R.string.home) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // creates call to onPrepareOptionsMenu()
                    ActivityCompat.invalidateOptionsMenu(BaseActivity.this);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // creates call to onPrepareOptionsMenu()
                    ActivityCompat.invalidateOptionsMenu(BaseActivity.this);
                    // Each time the drawer opens, its counters are refreshed and the sync row's
                    // spinner is shown only while the application reports a sync in progress.
                    drawerAdapter.notifyDataSetChanged();
                    setSyncProgressHidden(!BaseApplication.isSyncing());
                }
            };

            // set the drawer toggle as the drawer listener
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    /**
     * getChildAt counts only the rows on screen, so the adapter position is shifted by the first
     * visible position; for example, position 5 with row 2 at the top gives child 3. A row that is
     * scrolled off-screen gives null and is skipped.
     */
    private void setSyncProgressHidden(boolean hidden){
        for (DrawerMenuEntry entry : drawerEntries) {
            if (entry.getAction().equals(ActivityActions.SYNCHRONIZATION)){
                int position = drawerAdapter.getPosition(entry);
                View v = drawerList.getChildAt(position - drawerList.getFirstVisiblePosition());
                if (v != null) {
                    ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.drawer_list_item_progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Only valid on layouts with a drawer, because drawerLayout stays null otherwise.
     */
    public void closeMenuDrawer(){
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            // Syncing after restore makes the toggle icon match a drawer that was reopened by
            // state restoration.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            // Forwarded so the toggle can refresh its state after a configuration change.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Without a drawer, the home button acts as back; with one, the toggle decides whether it
        // consumed the touch.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout == null) { // si pas de menu, le back est implicite
                onBackPressed();
                result = true;
            } else {
                // Pass the event to ActionBarDrawerToggle, if it returns
                // true, then it has handled the app icon touch event
                result = drawerToggle.onOptionsItemSelected(item);
            }
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        logInfo("onActivityResult");
        // A restart result is passed up by setting the same result and finishing, so a chain of
        // activities started for result unwinds one by one.
        if (resultCode == ActivityActions.RESULT_CODE_RESTART) {
            setResult(ActivityActions.RESULT_CODE_RESTART);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * An intent counts as a background-task result only when both the TASK_ID and TASK_STATUS
     * extras are present; the intent itself must not be null.
     */
    public static boolean isBgServiceIntent(Intent intent) {
        BgTasksService.TaskEnum taskId = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        BaseApplication.TaskStatus status = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
        return taskId != null && status != null;
    }

    /**
     * The result and the error extras may each be null; they are forwarded as they are to the
     * overridable handler.
     */
    private void handleBackgroundTaskIntent(Intent intent) {
        BgTasksService.TaskEnum taskId = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        BaseApplication.TaskStatus status = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
        Serializable result = intent.getSerializableExtra("TASK_RESULT");
        String errorCode = intent.getStringExtra("TASK_ERROR_CODE");
        String errorMessage = intent.getStringExtra("TASK_ERROR_MSG");
        onBackgroundTaskStopped(taskId, status, result, errorCode, errorMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logInfo("onResume");

        // The connection may have been closed while the screen was in the background, so it is
        // checked again on every resume.
        ensureDatabaseOpen();   // Make sure the db is open

        isVisible = true;

        // One content-view event is logged per resume, named by the concrete subclass.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(this.getClass().getName()));
    }

    /**
     * Ensure we have an open/usable Database connection.
     */
    private void ensureDatabaseOpen() {
        // Only when logged in: the singleton is closed before the application reinitializes the
        // database, so a stale handle is discarded instead of reused.
        if (Settings.getInstance().isLogged() &&
                (PictbaseDB.getInstance().getDB() == null || !PictbaseDB.getInstance().getDB().isOpen())) {
            PictbaseDB.getInstance().close();
            BaseApplication.getInstance().initializeDb();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        logInfo("onPause");

        isVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        logInfo("onStop");

        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy so no broadcast is delivered to an
        // activity that is being torn down.
        unregisterReceivers(intentReceiver);
        super.onDestroy();

        logInfo("onDestroy");

        // Removing these two extras makes isBgServiceIntent return false for this intent from now
        // on.
        getIntent().removeExtra("TASK_ID");
        getIntent().removeExtra("TASK_STATUS");
    }

    @Override
    public void onBackPressed() {
        logInfo("onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        logInfo("onNewIntent");

        super.onNewIntent(newIntent);
        // A result delivered to an already running instance arrives here; getIntent still returns
        // the original intent, so the new one is handled directly.
        if (isBgServiceIntent(newIntent)) {
            handleBackgroundTaskIntent(newIntent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore local state
        informMsg = savedInstanceState.getString(STATE_DIALOG_INFORM_MSG);
        alertMsg = savedInstanceState.getString(STATE_DIALOG_ALERT_MSG);

        logInfo("onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save local state
        if (informMsg != null) {
            outState.putString(STATE_DIALOG_INFORM_MSG, informMsg);
        }
        if (alertMsg != null) {
            outState.putString(STATE_DIALOG_ALERT_MSG, alertMsg);
        }

        logInfo("onSaveInstanceState");
    }

    /**
     * The default handling logs the task and has the application invalidate it; the name() calls
     * need both values non-null, which the callers ensure through isBgServiceIntent.
     */
    protected void onBackgroundTaskStopped(BgTasksService.TaskEnum taskId, BaseApplication.TaskStatus taskStatus,
                                           Serializable taskResult, String taskErrorCode,
                                           String taskErrorMessage) {
        logInfo("onBackgroundTaskStopped   taskId = " + taskId.name() + " status = " + taskStatus.name());
        getApp().invalidateTask(taskId);
    }

    protected final void displayTaskError(String errorCode, String errorMessage) {
        // A NoEffectException code is shown as neutral information, and any other code as an
        // alert.
        if ("NoEffectException".equals(errorCode)) {
            inform(errorMessage);
        } else {
            alert(errorMessage);
        }
    }

    /**
     * The colour resource becomes the text colour of a span over the whole message; a null or
     * empty message, or a missing content view, shows nothing.
     */
    private void showSnackbar(String message, int backgroundColor) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // color the message text
        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ContextCompat.getColor(this, backgroundColor));
        Spannable spannable = new SpannableStringBuilder(message);
        spannable.setSpan(fcsBlue, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        View containerView = findViewById(android.R.id.content);
        if (containerView != null) {
            Snackbar.make(containerView, spannable, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as showSnackbar, but anchored in the container the caller supplies rather than the
     * activity's content view.
     */
    private void showSnackbarIn(String message, int backgroundColor, ViewGroup container) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // color the message text
        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ContextCompat.getColor(this, backgroundColor));
        Spannable spannable = new SpannableStringBuilder(message);
        spannable.setSpan(fcsBlue, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Snackbar.make(container, spannable, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Neutral messages use white text; success and alert use their own colours, and each has an
     * overload that takes a container.
     */
    public final void inform(String message) {
        showSnackbar(message, R.color.white);
    }

    public final void success(String message) {
        showSnackbar(message, R.color.snack_success);
    }

    public final void success(String message, ViewGroup container) {
        showSnackbarIn(message, R.color.snack_success, container);
    }

    public final void alert(String message) {
        showSnackbar(message, R.color.snack_alert);
    }

    public final void alert(String message, ViewGroup container) {
        showSnackbarIn(message, R.color.snack_alert, container);
    }

    /**
     * Computed lazily and cached, so every subclass logs under its own simple class name.
     */
    protected String getTag() {
        if (tag == null) {
            tag = getClass().getSimpleName();
        }
        return tag;
    }

    protected void log(String msg) {
        Log.d(getTag(), msg);
    }

    protected void logInfo(String msg) {
        Log.i(getTag(), msg);
    }

    /**
     * Logged at error level together with the throwable's stack trace.
     */
    protected void log(String msg, Throwable e) {
        Log.e(getTag(), msg, e);
    }

    /**
     * The cast requires the application class to be PictBaseApplication or a subclass of it.
     */
    protected PictBaseApplication getApp() {
        return (PictBaseApplication) getApplication();
    }

    /**
     * Whatever is stored here is saved and restored across recreation through
     * STATE_DIALOG_ALERT_MSG.
     */
    protected final void setAlertMsg(String msg) {
        alertMsg = msg;
    }

    protected final String getAlertMsg() {
        return alertMsg;
    }

    /**
     * Any exception falls back to the generic submission label, including a lookup that yields
     * null and then throws on getName.
     */
    protected String getDocumentStructureName(Document document) {
        String structureName;
        try {
            structureName = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion()).getName();
        } catch (Exception e) {
            log("Error while getting a structure name", e);
            structureName = getResources().getString(R.string.submission);
        }
        return structureName;
    }

    protected void setSubTitle(String subTitle) {
        // A null subtitle, or a screen without a support action bar, leaves the bar unchanged.
        if (subTitle != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(subTitle);
            }
        }
    }

    /**
     * Wraps the base context so that Calligraphy fonts are applied.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Set visibility of a list of views to GONE
     * @param views A list of views
     */
    protected void hideViews(View... views) {
        // Null entries are skipped, so callers can pass views that a given layout may not contain.
        for (View vw : views) {
            if (vw != null) {
                vw.setVisibility(View.GONE);
            }
        }
    }

}
