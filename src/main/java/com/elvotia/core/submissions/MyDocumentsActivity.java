/*
 * Shows the user's documents as a list or grid, and optionally a map, built from two fragments
 * whose containers are shown or hidden according to orientation and the chosen view. A view model
 * supplies the document count and reloads the documents when search text, intent extras or local
 * broadcasts call for it. Menu actions switch views, mark saved documents for upload in one
 * database transaction, open filtering and JSON import, and start multi-select. On resume the
 * activity applies intent extras, re-checks document statuses for a warning dialog and registers a
 * refresh receiver, which it unregisters on pause. Deletion goes through a confirmation dialog
 * that reads the ids stored by deleteItem.
 */
package com.elvotia.core.submissions;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.BgTasksService;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.extensions.MenuKt;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.DataBackgroundActions;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.jsonio.JSONImportActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity listing the user's documents, in list, grid or map view.
 */
public class MyDocumentsActivity extends BaseActivity implements UserDocumentsMapFragment.OnActivityListener, SearchView.OnQueryTextListener {

    static final public int EDIT_DOCUMENT_REQUEST_CODE = 10;
    /**
     * Action of the local broadcast that refreshReceiver listens for; it is registered only
     * between onResume and onPause.
     */
    public static final String INTENT_FILTER_ON_REFRESH_DOCUMENTS = "INTENT_FILTER_ON_REFRESH_DOCUMENTS";

    private MyDocumentsViewModel viewModel;

    private MyDocumentsFragment listFragment;
    private UserDocumentsMapFragment mapFragment;
    private FrameLayout mapFrameLayout;
    private FrameLayout listFrameLayout;
    Button advancedSearchButton;

    private AlertDialog warningDialog;

    /**
     * Stays true once the map has been shown, so changeViewType can keep the map beside the list
     * in landscape; mapMode is cleared on every list or grid switch.
     */
    private boolean mapShown = false;
    private boolean mapMode = false;

    /**
     * Ids waiting for delete confirmation, set by deleteItem and read by the dialog's positive
     * button when it is clicked.
     */
    private List<Long> selectedDocumentIds;

    /**
     * Reloads documents through the view model; the view model is assigned in onCreate, before
     * onResume registers this receiver.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.refreshDocuments();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model must exist before the count observer and any refresh path that uses it.
        viewModel = KoinJavaUtils.getViewModel(this, MyDocumentsViewModel.class).getValue();

        setContentView(R.layout.activity_my_submissions);

        // Toolbar
        final Toolbar toolbar = findViewById(R.id.activity_my_submissions_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listFrameLayout = findViewById(R.id.activity_my_submissions_frame_layout);
        mapFrameLayout = findViewById(R.id.activity_my_submissions_map_frame_layout);
        advancedSearchButton = findViewById(R.id.activity_my_submissions_advanced_search_button);
        // When connected, the button hides itself before starting the search action; offline it
        // stays visible and only an alert is shown.
        advancedSearchButton.setOnClickListener((v) -> {
            if (NetworkHelper.isConnected()) {
                advancedSearchButton.setVisibility(View.GONE);
                CustomActions.SEARCH.perform(this);
            } else {
                alert(getString(R.string.no_network));
            }
        });

        checkPermissionForWarning("android.permission.WRITE_EXTERNAL_STORAGE");

        // mapMode is still false here, so the first launch always takes the list-only branch of
        // setupFragments.
        setupFragments(savedInstanceState);

        // The observer reacts to every change in the document count for as long as this activity's
        // lifecycle is active.
        viewModel.getDocumentCount().observe(this, new SubmissionCountObserver(this));
    }

    /**
     * Builds a per-structure count of documents with status 6 and shows it in a dialog, but only
     * when there are such documents and none with status 2. For example, two status-6 documents of
     * structure A and one of B give the map {A=2, B=1}, so the message has one line per structure.
     * Any dialog still showing is dismissed first, so calls from onResume and from broadcasts
     * never stack dialogs.
     */
    private void showConflictWarning() {
        List<Document> conflictDocuments = DocumentDAO.getInstance().findAllByField("status", String.valueOf(6), "");
        List<Document> savedDocuments = DocumentDAO.getInstance().findAllByField("status", String.valueOf(2), "");
        HashMap<String, Integer> warningStructures = new HashMap<>();

        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();

        if (!conflictDocuments.isEmpty() && savedDocuments.isEmpty()) {
            for (Document document : conflictDocuments) {
                Structure s = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
                // Documents whose structure and version are not found are left out of the counts.
                if (s != null) {
                    int count = 0;
                    if (warningStructures.containsKey(s.getName()))
                        count = warningStructures.get(s.getName());
                    // Removing before putting gives the same result as a plain put; each pass
                    // leaves the count one higher than before.
                    warningStructures.remove(s.getName());
                    warningStructures.put(s.getName(), ++count);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MyDocumentsActivity.this, R.style.AppThemeAlertDialog);
            builder.setTitle(R.string.warning);
            StringBuilder messageBuilder = new StringBuilder();
            // Each line starts with a newline, so the message begins with an empty line; line
            // order follows the HashMap's key order.
            for (String structureName : warningStructures.keySet()) {
                messageBuilder.append('\n');
                messageBuilder.append(getString(R.string.form_to_check, structureName, warningStructures.get(structureName)));
            }
            builder.setMessage(messageBuilder.toString());
            builder.setPositiveButton(R.string.ok, new OpenDocsToCheckListener(this));
            builder.setNegativeButton(R.string.cancel, DismissDialogListener.instance);
            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    /**
     * Adds the fragment to its container if not yet added
     *
     * @param fragment to show
     */
    private void showFragment(Fragment fragment) {
        // The container depends on identity: the list fragment goes to the list frame, and any
        // other fragment goes to the map frame. Fragments that are already added are left
        // untouched, so calling this again does nothing.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            if (fragment.equals(listFragment)) {
                transaction.add(R.id.activity_my_submissions_frame_layout, fragment);
            } else {
                transaction.add(R.id.activity_my_submissions_map_frame_layout, fragment);
            }
            transaction.show(fragment);
            transaction.commit();
        }
    }

    /**
     * Restores fragments from the saved state when there is one, and otherwise creates any that
     * are missing. Both frames are visible only in landscape with mapMode set; otherwise only the
     * list fragment is added here. A null state, as passed by onConfigurationChanged, keeps the
     * fragments already held in the fields.
     */
    private void setupFragments(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.bool_device_is_landscape) && mapMode) {
            if (savedInstanceState == null) {
                if (listFragment == null) {
                    listFragment = MyDocumentsFragment.newInstance(0);
                }

                if (mapFragment == null) {
                    mapFragment = UserDocumentsMapFragment.newInstance(-1L, -1L, false);
                }
            } else {
                listFragment = (MyDocumentsFragment) getSupportFragmentManager().getFragment(savedInstanceState, MyDocumentsFragment.class.getName());
                mapFragment = (UserDocumentsMapFragment) getSupportFragmentManager().getFragment(savedInstanceState, UserDocumentsMapFragment.class.getName());
            }

            listFrameLayout.setVisibility(View.VISIBLE);
            mapFrameLayout.setVisibility(View.VISIBLE);
        } else {
            if (savedInstanceState == null) {
                if (listFragment == null) {
                    listFragment = MyDocumentsFragment.newInstance(0);
                }
            } else {
                listFragment = (MyDocumentsFragment) getSupportFragmentManager().getFragment(savedInstanceState, MyDocumentsFragment.class.getName());
                mapFragment = (UserDocumentsMapFragment) getSupportFragmentManager().getFragment(savedInstanceState, UserDocumentsMapFragment.class.getName());
            }

            showFragment(listFragment);

            // This branch only runs when it is not landscape-with-mapMode, so landscape always
            // shows the list only, portrait with mapMode shows only the map, and portrait without
            // it shows only the list.
            listFrameLayout.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) || !mapMode ? View.VISIBLE : View.GONE);
            mapFrameLayout.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) || !mapMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The map fragment is created and added only the first time; later calls just change
     * visibility. In landscape the list stays visible beside the map, while in portrait the map
     * replaces it.
     */
    private void showMapView() {
        mapShown = true;
        mapMode = true;

        if (mapFragment == null) {
            mapFragment = UserDocumentsMapFragment.newInstance(-1L, -1L, false);
            showFragment(mapFragment);
        }

        listFrameLayout.setVisibility(getResources().getBoolean(R.bool.bool_device_is_landscape) ? View.VISIBLE : View.GONE);
        mapFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter and the stored setting change only when the requested type differs from the
     * saved one, so picking the current type again only resets visibility.
     */
    private void changeViewType(DAConstants.VIEW_TYPE viewType) {
        mapMode = false;

        if (Settings.getInstance().getItemsViewType() != viewType) {
            // Change view
            listFragment.changeViewAdapter(viewType);
            // Save new view in settings
            Settings.getInstance().setItemViewType(viewType);
        }

        listFrameLayout.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.bool_device_is_landscape) && mapShown) {
            mapFrameLayout.setVisibility(View.VISIBLE);
        } else {
            mapFrameLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_my_submissions_options_menu, menu);

        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_search, MaterialIcons.md_search);

        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_views, MaterialIcons.md_view_quilt);
        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_view_list, MaterialIcons.md_view_headline);
        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_view_grid, MaterialIcons.md_view_comfy);
        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_view_map, MaterialIcons.md_map);

        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_options, MaterialIcons.md_more_vert);

        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_option_filter, MaterialIcons.md_filter_list);

        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_option_upload, MaterialIcons.md_cloud_upload);
        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_option_select, MaterialIcons.md_radio_button_checked);
        MenuKt.setIcon(menu, this, R.id.activity_my_submissions_menu_option_json_import, MaterialIcons.md_file_download);

        // Manage search bar
        MenuItem rechercheMenuItem = menu.findItem(R.id.activity_my_submissions_menu_search);
        // The search item may have no action view, in which case no query listener is attached and
        // searching does nothing.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(rechercheMenuItem);
        if (searchView != null) {
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(this);
            MenuItemCompat.setOnActionExpandListener(rechercheMenuItem, new SearchViewExpandListener(this));
        }

        return true;
    }

    @Override
    public void onFragmentMapReady() {

    }

    /**
     * Forwards the document picked on the map to the list so the same document is selected there.
     */
    @Override
    public void onLandscapeSelect(Long docId) {
        listFragment.selectSubmission(docId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.activity_my_submissions_menu_view_list) {
            changeViewType(DAConstants.VIEW_TYPE.LIST_VIEW);
        } else if (itemId == R.id.activity_my_submissions_menu_view_grid) {
            changeViewType(DAConstants.VIEW_TYPE.GRID_VIEW);
        } else if (itemId == R.id.activity_my_submissions_menu_view_map) {
            showMapView();
        } else if (itemId == R.id.activity_my_submissions_menu_option_select) {
            listFragment.setActionMode(true);
        } else if (itemId == R.id.activity_my_submissions_menu_option_upload) {
            // Every saved document id gets status 2 inside one transaction; marking success before
            // endTransaction in finally makes the updates commit together or not at all. With
            // three ids, count is 3 and the plural message is formatted with 3; a null or empty
            // list leaves count at 0, and no upload is started.
            int count = 0;
            List<Long> documentIds = DocumentDAO.getInstance().findSavedDocumentIds();
            if (documentIds != null) {
                count = documentIds.size();

                PictbaseDB.getInstance().beginTransaction();
                try {
                    for (Long id : documentIds) {
                        DocumentDAO.getInstance().updateWithId("status", String.valueOf(2), id, false);
                    }
                    PictbaseDB.getInstance().transactionSuccessfull();
                } finally {
                    PictbaseDB.getInstance().endTransaction();
                }
            }
            if (count == 0) {
                inform(getString(R.string.no_documents_upload));
            } else {
                BaseApplication.getInstance().uploadDocuments();
                inform(getResources().getQuantityString(R.plurals.uploading_documents, count, count));
            }
        } else if (itemId == R.id.activity_my_submissions_menu_option_filter) {
            MyDocumentsFilterDialogFragment selectionFragment = new MyDocumentsFilterDialogFragment();
            selectionFragment.show(getSupportFragmentManager(), MyDocumentsFilterDialogFragment.class.getSimpleName());
        } else if (itemId == R.id.activity_my_submissions_menu_option_json_import) {
            Intent intent = new Intent(this, JSONImportActivity.class);
            startActivity(intent);
        } else {
            // Unhandled items, such as the Up button, fall through to the base class; every
            // handled item returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // Storing the new intent lets onResume, which runs next, read the latest extras instead of
        // those from launch.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Manage intent params
        long structureParamId = 0;
        String filterMode = null;

        Intent intent = getIntent();

        if (intent != null && (intent.hasExtra("EXTRA_MY_ITEMS_ID_STRUCTURE") || intent.hasExtra("EXTRA_MY_ITEMS_VIEW") || intent.hasExtra("EXTRA_MY_FILTER_MODE"))) {
            // Set view
            String dmView = intent.getStringExtra("EXTRA_MY_ITEMS_VIEW");
            // The map view is applied only when the intent asks for it and the current settings
            // allow maps.
            if ("map".equals(dmView) && Settings.getInstance().getVerticalMetier().getAllowsMap()) {
                showMapView();
            }

            structureParamId = intent.getLongExtra("EXTRA_MY_ITEMS_ID_STRUCTURE", 0);
            filterMode = intent.getStringExtra("EXTRA_MY_FILTER_MODE");
        }
        viewModel.initDocumentFilters(structureParamId, filterMode);

        // Forces onPrepareOptionsMenu to run again, so the map item's visibility follows the
        // current settings and Play Services state.
        ActivityCompat.invalidateOptionsMenu(this);

        showConflictWarning();

        // Paired with the unregister in onPause, so refreshes are received only while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(INTENT_FILTER_ON_REFRESH_DOCUMENTS));
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> intentFilterList) {
        // Subscribes to four local actions; handleLocalIntentAction turns three of them into a
        // document refresh and the fourth into the warning check.
        if (intentFilterList != null) {
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPDATE"));
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENT_UPLOADED"));
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
            intentFilterList.add(new IntentFilter("com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT"));
        }
    }

    @Override
    protected void handleLocalIntentAction(Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
            String action = intent.getAction();

            if ("com.elvotia.pictbase.intent.DOCUMENT_UPDATE".equals(action) ||
                    "com.elvotia.pictbase.intent.CONTEXT_SYNCED".equals(action) ||
                    "com.elvotia.pictbase.intent.DOCUMENT_UPLOADED".equals(action)) {
                viewModel.refreshDocuments();
            } else if ("com.elvotia.pictbase.intent.DOCUMENTS_CONFLICT".equals(action)) {
                showConflictWarning();
            }
        }
    }

    /**
     * Every keystroke reloads documents with the current text; returning false leaves the
     * SearchView's default behaviour in place.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        viewModel.refreshDocuments(newText);
        return false;
    }

    /**
     * Submitting reloads with the same text as typing; it matters little since the submit button
     * is disabled in onCreateOptionsMenu.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        viewModel.refreshDocuments(query);
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case 101:
                dialog = new AlertDialog.Builder(MyDocumentsActivity.this, R.style.AppThemeAlertDialog).setTitle(R.string.warning).setMessage(R.string.delete_item_query_msg).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, (dialog1, which) -> DataBackgroundActions.DELETE_ITEMS.perform(MyDocumentsActivity.this, selectedDocumentIds)).create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only added fragments are stored, matching the getFragment lookups in setupFragments when
        // the activity is recreated.
        if (listFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, MyDocumentsFragment.class.getName(), listFragment);
        }
        if (mapFragment != null && mapFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, UserDocumentsMapFragment.class.getName(), mapFragment);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing null reruns the layout with the fragments already in the fields, so a rotation
        // handled here re-applies visibility for the new orientation and the current mapMode.
        setupFragments(null);
    }

    @Override
    protected void onBackgroundTaskStopped(BgTasksService.TaskEnum task, BaseApplication.TaskStatus taskStatus, Serializable data, String message, String details) {
        super.onBackgroundTaskStopped(task, taskStatus, data, message, details);

        // After the base class handles the stopped task, the application is told to invalidate
        // that task.
        getApp().invalidateTask(task);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (listFragment != null) {
            // Leaves multi-select mode so the activity never resumes with a stale selection.
            listFragment.setActionMode(false);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The map item shows only when Play Services reports SUCCESS and the current settings
        // allow maps.
        boolean isGooglePlayServicesOK = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        boolean allowsMap = isGooglePlayServicesOK && Settings.getInstance().getVerticalMetier().getAllowsMap();

        // Display the map menu item if the map activity could be launched
        menu.findItem(R.id.activity_my_submissions_menu_view_map).setVisible(allowsMap);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Copies the ids so later changes to the caller's list do not alter what gets deleted, then
     * asks for confirmation through dialog 101.
     */
    public void deleteItem(List<Long> documentIds) {
        selectedDocumentIds = new ArrayList<>(documentIds);
        showDialog(101);
    }
}
