/*
 * Base activity that sets up the shared toolbar, navigation drawer, in-app broadcast handling,
 * message snackbars and location-permission flow for the app's screens. onCreate applies the
 * theme, reopens the database if needed, registers intentReceiver for the actions from
 * getIntentFilter, observes the error dispatcher and forwards any background-task result intent.
 * Calling setContentView(int) then builds the toolbar and drawer from the layout, including the
 * user header and version label. Subclasses extend it through addLocalIntentFilters,
 * handleLocalIntentAction and onBackgroundTaskStopped. For location, onLastLocation must run
 * first: it stores the listener that the permission callbacks and observeLocation later report to.
 */
package com.elvotia.core.common;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.R;
import com.elvotia.core.api.exception.ErrorDispatcher;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.extensions.ImageViewKt;
import com.elvotia.core.common.location.DALocationListener;
import com.elvotia.core.common.location.DCLocationProvider;
import com.elvotia.core.common.location.LocationResponse;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.customisation.UIManager;
import com.elvotia.core.customisation.dao.AppDAO;
import com.elvotia.core.customisation.menu.DrawerItemClickListener;
import com.elvotia.core.customisation.menu.DrawerMenuAdapter;
import com.elvotia.core.customisation.menu.DrawerMenuEntry;
import com.elvotia.core.customisation.model.App;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.localuser.LocalUser;
import com.elvotia.core.data.localuser.LocalUserDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.settings.Settings;
import com.squareup.picasso.Picasso;

import de.mateware.snacky.Snacky;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.koin.java.standalone.KoinJavaComponent;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import timber.log.Timber;

/**
 * Abstract base class for all the Activities in the app.
 */
@RuntimePermissions
public abstract class BaseActivity extends AppCompatActivity {
    public static final int SETTINGS_REQUEST_CODE = 100;

    /**
     * Bundle keys for the two dialog messages, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    protected static final String STATE_DIALOG_INFORM_MSG = "BgTaskActivity.dialogInformMsg";
    protected static final String STATE_DIALOG_ALERT_MSG = "BgTaskActivity.dialogAlertMsg";

    /**
     * In this class these are set only by onRestoreInstanceState and are saved only when non-null.
     */
    private String dialogInformMessage;
    private String dialogAlertMessage;

    /**
     * The drawer fields stay null when the inflated layout has no drawer_layout view, so code
     * using them checks drawerLayout or drawerMenuAdapter first.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private List<DrawerMenuEntry> drawerMenuEntries;
    /**
     * Null until initializeDrawerMenu finds a drawer; intentReceiver checks it before refilling
     * the menu.
     */
    private DrawerMenuAdapter drawerMenuAdapter = null;
    /**
     * Built lazily and cached by getIntentFilter, so addLocalIntentFilters runs only on the first
     * call.
     */
    private List<IntentFilter> intentFilters = null;
    /**
     * Flag indicating whether the activity was created without a saved state
     */
    protected boolean isCleanStart;


    /**
     * Resolved from Koin when the activity is constructed; its error LiveData is observed from
     * onCreate.
     */
    private final ErrorDispatcher errorDispatcher = KoinJavaComponent.get(ErrorDispatcher.class);

    //Indicate if activity is visible or not
    protected boolean isVisible;

    /**
     * Shown on LOGOUT_PENDING and dismissed on LOGOUT_DONE or in onDestroy.
     */
    private ProgressDialog loadingDialog;

    /**
     * Set by onLastLocation. The permission callbacks and observeLocation call it directly, so
     * onLastLocation must run before them.
     */
    private DALocationListener locationListener;


    /**
     * {@link android.content.BroadcastReceiver} for the {@link BaseActivity}. Any action set in {@link #getIntentFilter()}
     * triggers the action handler in this intent filter.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        // Routes each received action to a built-in handler. Drawer-counter and context-synced
        // intents are also passed on to handleLocalIntentAction, and any action not matched here
        // goes there as well.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action cannot be routed, so they are dropped before any handler
            // runs.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            final String action = intent.getAction();
            if ("com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE".equals(action)) {
                // Replaces the drawer entries with a fresh menu from UIManager, but only when this
                // screen has a drawer.
                if (drawerMenuAdapter != null) {
                    drawerMenuAdapter.clear();
                    drawerMenuAdapter.addAll(UIManager.getInstance().getMenu(BaseActivity.this));
                }
                handleLocalIntentAction(intent);
            } else if ("com.elvotia.pictbase.intent.CONTEXT_SYNCING".equals(action)) {
                // Context syncing shows an info snackbar with the update_context text.
                inform(getString(R.string.update_context));
            } else if ("com.elvotia.pictbase.intent.CONTEXT_SYNCED".equals(action)) {
                // The optional message is shown only when non-empty. The two conflict dialogs
                // below are independent, so both can appear for one broadcast.
                String message = intent.getStringExtra("message");
                if (!TextUtils.isEmpty(message)) {
                    inform(message);
                }
                final String[] uuidsDeleted = intent.getStringArrayExtra("uuidsDeleted");
                // Documents removed from the context: the user can ignore them or delete them
                // through DeleteDocumentsClickListener with all the listed uuids.
                if (uuidsDeleted != null && uuidsDeleted.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, R.style.AppThemeAlertDialog);
                    builder.setTitle(getString(R.string.warning));
                    builder.setMessage(R.string.conflit_del_contexte);
                    builder.setNegativeButton(R.string.ignore, (dialog, which) -> dialog.dismiss());
                    builder.setPositiveButton(R.string.delete_items, new DeleteDocumentsClickListener(BaseActivity.this, uuidsDeleted));
                    builder.create().show();
                }
                final String[] uuidsUpdated = intent.getStringArrayExtra("uuidsUpdated");
                // Documents changed in the context: the user can ignore them or re-import them
                // through ImportSubmissionsClickListener.
                if (uuidsUpdated != null && uuidsUpdated.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, R.style.AppThemeAlertDialog);
                    builder.setTitle(getString(R.string.warning));
                    builder.setMessage(R.string.context_update_conflict);
                    builder.setNegativeButton(R.string.ignore, (dialog, which) -> dialog.dismiss());
                    builder.setPositiveButton(R.string.update, new ImportSubmissionsClickListener(BaseActivity.this, uuidsUpdated));
                    builder.create().show();
                }
                handleLocalIntentAction(intent);
            } else if ("com.elvotia.pictbase.intent.DELETED_ON_BO".equals(action)) {
                final String submissionId = intent.getStringExtra("submission_id");
                // Looks up the submission locally by its uuid. The dialog is shown only if a local
                // document still exists; it offers force sending it or deleting it.
                final Document doc = DocumentDAO.getInstance().findByUuid(submissionId);
                if (doc != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, R.style.AppThemeAlertDialog);
                    builder.setTitle(getString(R.string.warning));
                    builder.setMessage(R.string.msg_doc_del_on_bo);
                    builder.setNegativeButton(R.string.force_send, new UploadDocumentClickListener(BaseActivity.this, doc));
                    builder.setPositiveButton(R.string.del_sub, new DeleteDocumentClickListener(BaseActivity.this, submissionId));
                    builder.create().show();
                }
            } else if ("com.elvotia.pictbase.intent.LOGOUT_PENDING".equals(action)) {
                // Opens the indeterminate wait dialog only if none is showing, so repeated pending
                // broadcasts do not stack dialogs.
                if(loadingDialog == null || !loadingDialog.isShowing()) {
                    loadingDialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.please_wait), true);
                }
            } else if ("com.elvotia.pictbase.intent.LOGOUT_DONE".equals(action)) {
                // Dismisses the wait dialog only if it is still showing.
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else {
                // Actions added by subclasses through addLocalIntentFilters end up here.
                handleLocalIntentAction(intent);
            }
        }

    };


    /**
     * Gets the list of {@link android.content.IntentFilter} with all the actions for the intentReceiver.
     *
     * @return list of {@link android.content.IntentFilter}
     */
    protected List<IntentFilter> getIntentFilter() {
        // The six built-in actions are added first, then the subclass hook appends its own. The
        // list is created once and reused.
        if (intentFilters == null) {
            intentFilters = new ArrayList<>();
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DRAWER_COUNTER_UPDATE"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCING"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.DELETED_ON_BO"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.LOGOUT_PENDING"));
            intentFilters.add(new IntentFilter("com.elvotia.pictbase.intent.LOGOUT_DONE"));
            addLocalIntentFilters(intentFilters);
        }
        return intentFilters;
    }

    /** Empty method to add local intents to the provided list. Overrides in sub-classes to filter intents.
     * @param intentFilters list the local filters are added to
     */
    protected void addLocalIntentFilters(List<IntentFilter> intentFilters) {
    }

    /**
     * Handles the receives for {@link android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)}
     * that are not handled by the {@link BaseActivity}
     *
     * @param intent {@link android.content.Intent} associated with the {@link android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)}
     */
    protected void handleLocalIntentAction(Intent intent) {
    }

    /**
     * Registers a {@link android.content.BroadcastReceiver} with each {@link android.content.IntentFilter}
     *
     * @param receiver {@link android.content.BroadcastReceiver} to be registered
     * @param filters  {@link android.content.IntentFilter}s that have the actions to listen
     */
    protected void registerReceivers(BroadcastReceiver receiver, List<IntentFilter> filters) {
        // A null receiver, a null list or an empty list registers nothing. Each filter is
        // registered separately with LocalBroadcastManager, so only in-process broadcasts reach
        // the receiver.
        if (receiver != null && filters != null && !filters.isEmpty()) {
            for (IntentFilter filter : filters) {
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Unregisters a {@link android.content.BroadcastReceiver}
     *
     * @param receiver {@link android.content.BroadcastReceiver} to be unregistered
     */
    protected void unregisterReceivers(BroadcastReceiver receiver) {
        if (receiver != null) {
            // One unregister call removes the receiver from every filter it was registered with.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Defines how to handle the {@link android.support.v7.app.ActionBarDrawerToggle} and the {@link android.support.v4.widget.DrawerLayout}
     */
    protected void initializeDrawerMenu() {
        // The lookup is null for layouts without a drawer; the drawer setup below is skipped in
        // that case.
        drawerLayout = findViewById(R.id.drawer_layout);


        // The version label is optional in layouts; when present it shows "v<name> (<code>)" plus
        // a region suffix.
        TextView versionTV = findViewById(R.id.num_version);

        if (versionTV != null) {
            try {
                String platformURL = Settings.getInstance().getPlatformURL();
                String region = platformURL
                        .replace("https://api-", "")
                        .replace("http://api-", "")
                        .replace(".app-platform.example/", "")
                        .replace(".app-platform.example", "");

                // The configured Europe URL gets no suffix. Any other URL gets " - " plus the
                // stripped segment, for example " - xy" when the segment is "xy".
                if (DAConstants.getBuildConfigValue("DA_API_URL_EUROPE").equals(platformURL)) {
                    region = "";
                } else {
                    region = " - " + region;
                }

                // Reads this app's own package info. If the package is not found, the exception is
                // logged and the label keeps its layout text.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionTV.setText("v" + pInfo.versionName + " (" + pInfo.versionCode + ")" + region);
            } catch (PackageManager.NameNotFoundException e) {
                Timber.i(e);
            }
        }

        // A toolbar in the layout becomes the support action bar. The home control is enabled for
        // the drawer toggle or for back navigation in onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false); // hide default title and uses subtitle style

            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // drawer menu not always defined
        if (drawerLayout != null) {

            // The layout must hold the menu list whenever it has a drawer, because the adapter is
            // set on this view without a null check.
            drawerList = findViewById(R.id.left_drawer_menu_items);
            // Set the drawer shadow
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // Creation of drawer items from the UI manager

            drawerMenuEntries = UIManager.getInstance().getMenu(this);

            // The adapter wraps drawerMenuEntries. setSyncingIndicator looks entries up in the
            // adapter by position and reads the matching row view.
            drawerMenuAdapter = new DrawerMenuAdapter(this, R.layout.drawer_list_item, R.id.title, drawerMenuEntries);

            drawerList.setAdapter(drawerMenuAdapter);
            // Set the list's click listener
            drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

            // The drawer header shows the connected local user. Without one, the user section is
            // hidden.
            LocalUser user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().getConnectedUser());

            if (user != null) {
                // The user's app supplies the header subtitle and logo, so a user whose app id
                // matches no stored App cannot be shown here.
                App app = AppDAO.getInstance().findByPrimaryKey(user.getAppId());

                String firstName = "";
                String lastName = "";
                String initials = "";

                // Initials take the first character of each non-empty name part, for example "A"
                // and "L" give "AL". If only one part is set, a single letter is used.
                if (!TextUtils.isEmpty(user.getFirstName())) {
                    firstName = user.getFirstName();
                    initials = new StringBuilder(initials)
                            .append(user.getFirstName().substring(0, 1))
                            .toString();
                }

                if (!TextUtils.isEmpty(user.getLastName())) {
                    lastName = user.getLastName();
                    initials = new StringBuilder(initials)
                            .append(user.getLastName().substring(0, 1))
                            .toString();
                }

                TextView userInfo = findViewById(R.id.item_user_name);
                userInfo.setText(String.format("%s %s", firstName, lastName));
                userInfo.setTextColor(getResources().getColor(R.color.white));

                userInfo = findViewById(R.id.item_user_details);
                userInfo.setText(app.getName());
                userInfo.setTextColor(getResources().getColor(R.color.white));

                ImageView logo = findViewById(R.id.item_user_image);
                // A stored logo path is loaded with Picasso. Otherwise a circle with the initials
                // in the user's colour is drawn.
                if (!TextUtils.isEmpty(app.getLogoPath())) {
                    Picasso.with(this).load(app.getLogoPath()).into(logo);
                } else {
                    ImageViewKt.setCircleDrawable(logo, initials, user.getColor());
                }

                findViewById(R.id.left_drawer_user_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.left_drawer_user_layout).setVisibility(View.GONE);
            }

            // Toggle that refreshes the menu when the drawer opens or closes

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.home, R.string.home) {
                /**
                 * Called when a drawer has settled in a completely closed state.
                 */
                @Override
                public void onDrawerClosed(View view) {
                    // Invalidating the options menu lets the screen rebuild its action items for
                    // the closed-drawer state.
                    super.onDrawerClosed(view);
                    ActivityCompat.invalidateOptionsMenu(BaseActivity.this);
                }

                /**
                 * Called when a drawer has settled in a completely open state.
                 */
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    ActivityCompat.invalidateOptionsMenu(BaseActivity.this);
                    // When the drawer opens, the list is redrawn and the sync row's spinner is
                    // set. The argument is !isSyncing, so the spinner is visible only while a sync
                    // runs.
                    drawerMenuAdapter.notifyDataSetChanged();
                    setSyncingIndicator(BaseActivity.this, !BaseApplication.isSyncing());
                }
            };


            // Set the drawerMenuEntries toggle as the DrawerListener
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }


    /**
     * ListView keeps child views only for visible rows, so the adapter position is turned into a
     * child index by subtracting the first visible position. For example, position 5 with first
     * visible 2 gives child 3. Rows scrolled out of view return null and are skipped.
     * drawerMenuEntries must already be set by initializeDrawerMenu.
     */
    static void setSyncingIndicator(BaseActivity baseActivity, boolean hideProgress) {
        for (DrawerMenuEntry drawerMenuEntry : baseActivity.drawerMenuEntries) {
            if (drawerMenuEntry.getAction().equals(CustomActions.SYNCHRONIZATION)) {
                int position = baseActivity.drawerMenuAdapter.getPosition(drawerMenuEntry);
                View view = baseActivity.drawerList.getChildAt(position - baseActivity.drawerList.getFirstVisiblePosition());
                if (view != null) {
                    ProgressBar progressBar = view.findViewById(R.id.drawer_list_item_progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(hideProgress ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Closes the menu drawer.
     */
    public void closeMenuDrawer() {
        // Needs a drawer in the layout, because drawerLayout is used without a check.
        drawerLayout.closeDrawers();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout set by resource id gets its toolbar and drawer wired right after inflation,
        // since the views must exist before the lookups.
        super.setContentView(layoutResID);
        initializeDrawerMenu();
    }

    /**
     * Called when a {@link BgTasksService.TaskEnum} task has stopped; invalidates the task.
     *
     * @param taskId     id of the task
     * @param taskStatus status of the task
     * @param result     result object of the task
     */
    protected void onBackgroundTaskStopped(BgTasksService.TaskEnum taskId, BaseApplication.TaskStatus taskStatus,
                                           Serializable result, String errorCode, String errorMessage) {
        // Overrides that do not call super skip this invalidation of the finished task in the
        // application.
        getApp().invalidateTask(taskId);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // The toggle must be told of configuration changes so its icon and state stay correct
            // after rotation.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle inState) {
        // The theme is applied before super.onCreate so that every view inflated afterwards uses
        // it.
        setTheme(Settings.getInstance().getTheme());
        super.onCreate(inState);
        // A null bundle means a fresh start rather than a recreation after a configuration change
        // or process restore.
        isCleanStart = inState == null;

        ensureDatabaseOpen();

        // The receiver is registered here and removed in onDestroy, so it keeps receiving
        // broadcasts while the activity is stopped.
        registerReceivers(intentReceiver, getIntentFilter());

        // The observer is bound to this activity's lifecycle, so error events reach
        // processErrorEvent only while the activity is active.
        errorDispatcher.getErrorLiveData().observe(this, event -> errorDispatcher.processErrorEvent(BaseActivity.this, event));

        // An activity launched by the background service handles the task result carried in its
        // launch intent.
        if (isBgServiceIntent(getIntent())) {
            handleBackgroundTaskIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Any open wait dialog is dismissed before the activity goes away.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        unregisterReceivers(intentReceiver);
        super.onDestroy();
        // Clearing the task extras makes isBgServiceIntent return false for this intent object
        // afterwards.
        getIntent().removeExtra("TASK_ID");
        getIntent().removeExtra("TASK_STATUS");
    }

    public void onLastLocation(@NotNull DALocationListener locationListener) {
        this.locationListener = locationListener;
        // Stores the listener before asking for ACCESS_FINE_LOCATION. The outcome arrives in
        // observeLocation or in one of the denial callbacks marked with the PermissionsDispatcher
        // annotations.
        LocationPermissionHelper.requestLocationPermission(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent delivered to an existing instance is checked the same way as the launch intent
        // in onCreate.
        if (isBgServiceIntent(intent)) {
            handleBackgroundTaskIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // handle case of no drawer menu defined.
        if (item.getItemId() == android.R.id.home) {
            // The home button goes back when there is no drawer; otherwise the toggle opens or
            // closes the drawer and reports whether it consumed the event.
            if (drawerLayout == null) {
                onBackPressed();
                handled = true;
            } else {
                handled = drawerToggle.onOptionsItemSelected(item);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            // Syncing after state restore makes the toggle icon match whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is also passed to the location permission helper, which matches it against
        // the location request.
        LocationPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A key that was not saved reads back as null.
        dialogInformMessage = savedInstanceState.getString(STATE_DIALOG_INFORM_MSG);
        dialogAlertMessage = savedInstanceState.getString(STATE_DIALOG_ALERT_MSG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, because the database can be closed while the activity is
        // in the background.
        ensureDatabaseOpen();
        isVisible = true;
        // Each resume logs a content view in Answers, named by the concrete activity class.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName(getClass().getName()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only messages that are set are saved, so a restore can return null for either key.
        if (dialogInformMessage != null) {
            outState.putString(STATE_DIALOG_INFORM_MSG, dialogInformMessage);
        }
        if (dialogAlertMessage != null) {
            outState.putString(STATE_DIALOG_ALERT_MSG, dialogAlertMessage);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    /**
     * Displays an inform message using the Snacky library.
     *
     * @param message the String
     */
    public final void inform(final String message) {
        createSnackBuilder(message)
                .info()
                .show();
    }

    private void ensureDatabaseOpen() {
        // Runs only for a logged-in user. When the database handle is missing or closed, the
        // singleton is closed and the application initialises it again.
        if (Settings.getInstance().isLogged() && (PictbaseDB.getInstance().getDB() == null
                || !PictbaseDB.getInstance().getDB().isOpen())) {
            PictbaseDB.getInstance().close();
            BaseApplication.getInstance().initializeDb();
        }
    }

    /**
     * Sets the subtitle with only the content of the passed string but only if the string is not null. The subtitle will be
     * displayed in a smaller font right after the main title.
     *
     * @param subtitle the subtitle.
     */
    protected void setSubTitle(String subtitle) {
        // A null subtitle or a missing action bar leaves the current subtitle as it is.
        if (subtitle != null && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Set all the pass views to the adequate visibility
     *
     * @param visibility View.VISIBLE || View.INVISIBLE || View.GONE
     * @param views      {@link View}[]
     */
    public static void setVisibilities(int visibility, View... views) {
        // Null entries are skipped, so optional views can be passed without checks.
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * On API 23 and above, collects one message per permission that is currently denied and joins
     * them with the delimiter into the template. The result is shown as a warning snackbar whose
     * action opens settings. Every permission passed needs an entry in
     * DAConstants.permissionMessages. Below API 23 nothing is shown.
     */
    public void checkPermissionForWarning(String... perms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> messagePerms = new ArrayList<>(perms.length);

            for (String perm : perms) {
                if (this.checkSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {
                    messagePerms.add(getResources().getString(DAConstants.permissionMessages.get(perm)));
                }
            }

            if (!messagePerms.isEmpty()) {
                String allMessages = getResources().getString(
                        R.string.activity_base_generic_permission_template,
                        TextUtils.join(getResources().getString(R.string.activity_base_generic_permission_delimiter), messagePerms)
                );

                Snacky.builder()
                        .setActivity(this)
                        .setDuration(Snackbar.LENGTH_LONG)
                        .setText(allMessages)
                        .setActionText(R.string.activity_base_permission_allow)
                        .setActionClickListener(new OpenSettingsClickListener(this))
                        .warning()
                        .show();
            }
        }
    }

    protected BaseApplication getApp() {
        // Assumes the application class extends BaseApplication; otherwise the cast throws.
        return (BaseApplication) getApplication();
    }

    private void handleBackgroundTaskIntent(final Intent intent) {

        // Reads the task id, status, result and error details. The result and error fields may be
        // null, and all of them are passed to onBackgroundTaskStopped.
        final BgTasksService.TaskEnum taskId = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        final BaseApplication.TaskStatus taskStatus = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
        final Serializable result = intent.getSerializableExtra("TASK_RESULT");
        final String errorCode = intent.getStringExtra("TASK_ERROR_CODE");
        final String errorMessage = intent.getStringExtra("TASK_ERROR_MSG");

        onBackgroundTaskStopped(taskId, taskStatus, result, errorCode, errorMessage);
    }

    /**
     * Returns a Boolean indicating if the given intent is issued by {@link BgTasksService}. The method checks the extras of
     * the intent in order to answer the question.
     */
    public static boolean isBgServiceIntent(final Intent intent) {
        BgTasksService.TaskEnum taskId = (BgTasksService.TaskEnum) intent.getSerializableExtra("TASK_ID");
        BaseApplication.TaskStatus taskStatus = (BaseApplication.TaskStatus) intent.getSerializableExtra("TASK_STATUS");
        // An intent counts as a service result only when both the task id and the status extras
        // are present.
        return taskId != null && taskStatus != null;
    }

    protected String getDocumentStructureName(Document document) {
        try {
            // Any failure, including no structure for that id and version, falls back to the
            // generic submission label.
            return StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion()).getName();
        } catch (Exception e) {
            Timber.e(e, "Error while getting a structure name");
        }
        return getResources().getString(R.string.submission);
    }

    /**
     * Displays an alert message using the Snacky library.
     *
     * @param message the String
     */
    public final void alert(final String message) {
        // Error-styled snackbar built from the shared builder.
        createSnackBuilder(message)
                .error()
                .show();
    }

    /**
     * Displays an alert message in a {@link Snackbar} attached to the given view.
     *
     * @param message the String
     */
    public final void alert(final String message, final ViewGroup target) {
        // Empty or null messages show nothing. The whole text is coloured with snack_alert and
        // shown briefly on the given view rather than through Snacky.
        if (!TextUtils.isEmpty(message)) {
            int messageColor = ContextCompat.getColor(this, R.color.snack_alert);

            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(messageColor);

            SpannableStringBuilder coloredMessage = new SpannableStringBuilder(message);
            // The span runs from 0 to the full length, so the entire message takes the alert
            // colour.
            coloredMessage.setSpan(foregroundSpan, 0, coloredMessage.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            Snackbar snackbar = Snackbar.make(target, coloredMessage, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * Displays a success message using the Snacky library.
     *
     * @param message the String
     */
    public final void success(final String message) {
        createSnackBuilder(message)
                .success()
                .show();
    }

    /**
     * Create the SnackBuilder with the given message to be displayed with the alert, inform and success functions
     *
     * @param message message to display
     * @return {@link Snacky.Builder}
     */
    private Snacky.Builder createSnackBuilder(final String message) {
        // Shared settings for inform, alert and success: long duration and a close action. Each
        // caller then picks the style.
        return Snacky.builder()
                .setActivity(this)
                .setDuration(Snackbar.LENGTH_LONG)
                .setText(message)
                .setActionText(R.string.close);
    }

    /**
     * Runs once location permission is granted. The observer is tied to this activity's lifecycle,
     * turns each response into a Location or null and passes it to the stored listener.
     * updateLastLocation is then asked to produce a fresh value.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void observeLocation() {
        DCLocationProvider locationProvider = DCLocationProvider.INSTANCE;
        locationProvider.getLastLocationLiveData().observe(this, locationResponse -> {
            Location location = handleLastLocationResponse(locationResponse);
            locationListener.onLastLocationProvided(location);
            Timber.i("last location = %s", location);
        });

        locationProvider.updateLastLocation();
    }

    public Location handleLastLocationResponse(@Nullable LocationResponse locationResponse) {
        // A null response gives null. SUCCESS returns the location. A missing provider shows the
        // warning snackbar and then returns null, as does any other status.
        if (locationResponse != null) switch (locationResponse.getLocationStatus()) {
            case SUCCESS:
                return locationResponse.getLocation();
            case MISSING_LOCATION_PROVIDER:
                showMissingLocationProviderSnack();
        }
        return null;
    }

    public void showMissingLocationProviderSnack() {
        // The indefinite duration keeps the warning on screen until the user acts on it or
        // dismisses it. The action opens the location settings.
        Snacky.builder()
                .setDuration(Snackbar.LENGTH_INDEFINITE)
                .setActivity(this)
                .setText(R.string.activity_base_missing_location_provider)
                .setActionText(R.string.activity_base_activate_location_provider)
                .setActionClickListener(new LocationSettingsClickListener(this))
                .warning()
                .show();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionDenied() {
        // Passing false tells the listener the permission may still be asked for again. The denial
        // is also logged as an event.
        locationListener.onLocationDenied(false);
        ElvotiaAirEvents.INSTANCE.log("USER_DENIED_PERMISSION", Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionNeverAskAgain() {
        // Passing true tells the listener the user chose never to be asked again, so a later
        // request will not show the system prompt.
        locationListener.onLocationDenied(true);
        ElvotiaAirEvents.INSTANCE.log("USER_NEVER_ASK_PERMISSION", Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
