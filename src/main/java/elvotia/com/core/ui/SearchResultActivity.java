/*
 * Shows paged results of a remote search, built from a serialized query and a structure id passed
 * in the Intent, and lets the user import single documents or a multi-selection into the local
 * database. onCreate wires the views and calls loadResults(0). Each page is fetched in a
 * background task that also caches any missing structure and its lists before the main thread
 * appends the rows to the adapter, and a scroll listener requests the next page near the end of
 * the list. A long press opens an action mode whose save item hands the selected positions to
 * downloadSelected, while single downloads go through downloadSubmission and promptUpdate, which
 * share the downloadInProgress flag. Leaving through the done button or back deletes the documents
 * returned by findSearchDocuments.
 */
package elvotia.com.core.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.DocumentRelationDAO;
import elvotia.com.core.dao.ListItemDAO;
import elvotia.com.core.dao.StructureDAO;
import elvotia.com.core.dao.StructureFieldDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.model.ListItem;
import elvotia.com.core.model.SearchResult;
import elvotia.com.core.model.Structure;
import elvotia.com.core.service.ImportSubmissionTask;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.adapters.DocumentSearchAdapter;
import elvotia.com.core.ui.adapters.SpacesItemDecoration;
import elvotia.com.core.util.NetworkHelper;
import elvotia.com.core.util.OrientationHelper;
import elvotia.com.core.util.PictbaseDB;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.RemoteListItem;
import elvotia.com.core.ws.model.RemoteStructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Implements ActionMode.Callback for the multi-selection menu and RecyclerView.OnItemTouchListener
 * so every touch on the list reaches the long-press gesture detector.
 */
public class SearchResultActivity extends BaseActivity implements ActionMode.Callback, RecyclerView.OnItemTouchListener {

    /**
     * Query string sent unchanged to ws.search for every page.
     */
    private String serializedSearch;
    /**
     * Falls back to -1 when the Intent has no structure_id extra, and is still sent to the search
     * call in that case.
     */
    private long structureId;
    private RecyclerView resultsView;
    private ProgressBar progressBar;
    private DocumentSearchAdapter resultsAdapter;
    private GestureDetectorCompat gestureDetector;
    private ActionMode actionMode;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int prefetchThreshold = 5;
    private TextView emptyView;
    private LinearLayoutManager layoutManager;
    private int lastVisiblePosition;
    private int totalItemCount;
    /**
     * Blocks a second page request while one is running: set by the scroll listener right after it
     * starts a load, cleared when that load's onPostExecute runs.
     */
    private boolean loadingPage;
    private FloatingActionButton doneButton;
    /**
     * Most recent page that returned results; its next-page number drives paging, and it stays
     * null until a page succeeds.
     */
    private SearchResult searchResult;
    /**
     * Lets only one single-document import run at a time across downloadSubmission and
     * promptUpdate; the bulk import in downloadSelected neither sets nor checks it.
     */
    private boolean downloadInProgress = false;
    /**
     * Records how many positions were selected when save was pressed.
     */
    private int selectedCount = 0;
    private int unusedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show menu icon
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get search param encoded
        serializedSearch = getIntent().getStringExtra("serialized_search");
        structureId = getIntent().getLongExtra("structure_id", -1);

        resultsView = (RecyclerView) findViewById(R.id.results);
        progressBar = (ProgressBar) findViewById(R.id.progress_search);
        emptyView = (TextView) findViewById(R.id.empty_result);
        doneButton = (FloatingActionButton) findViewById(R.id.fab_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the documents returned by findSearchDocuments before reporting RESULT_OK
                // to the caller.
                cleanupSearchDocuments();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        progressBar.setVisibility(View.GONE);

        // Starts with no rows; each loaded page is appended at the end in onPostExecute.
        resultsAdapter = new DocumentSearchAdapter(new ArrayList<>(), this);
        layoutManager = new LinearLayoutManager(this);
        resultsView.setLayoutManager(layoutManager);
        resultsView.setHasFixedSize(false);

        RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(this);
        resultsView.addItemDecoration(itemDecoration);

        resultsView.setAdapter(resultsAdapter);

        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Prefetch test, for example 20 rows with the last visible at position 15 gives 20
                // <= 15 + 5, so the next page is requested.
                if (!loadingPage && totalItemCount <= (lastVisiblePosition + prefetchThreshold)) {
                    // A next-page value of 0 or less ends paging, and nothing is loaded before the
                    // first successful page sets searchResult.
                    if (searchResult != null && searchResult.getNextPage() > 0) {
                        loadResults(searchResult.getNextPage());
                        // Setting the flag after execute() is enough, because onPostExecute also
                        // runs on the main thread and cannot clear it before this line.
                        loadingPage = true;
                    }
                }
            }
        });

        resultsView.addOnItemTouchListener(this);

        // The first long press enters selection mode, hides the done button and selects the
        // pressed row; later long presses are ignored until the action mode is destroyed.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View view = resultsView.findChildViewUnder(e.getX(), e.getY());
                if (actionMode == null) {
                    actionMode = startSupportActionMode(SearchResultActivity.this);
                    int idx = resultsView.getChildAdapterPosition(view);
                    resultsAdapter.setActionModeOn(true);
                    doneButton.hide();
                    myToggleSelection(idx);
                }
            }
        });
        // Page numbering starts at 0 for the first request.
        loadResults(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Redraws every row after any child activity returns, for example the read-only view
        // started with request code 1221, so row states are refreshed.
        resultsAdapter.notifyDataSetChanged();

    }

    /**
     * Fetches one page in the background and appends it, caching any unknown structure versions
     * first so the rows can be shown from local data.
     */
    private void loadResults(final int page) {
        AsyncTask<Void, Integer, SearchResult> task = new AsyncTask<Void, Integer, SearchResult>() {

            @Override
            protected void onPreExecute() {
                // Hides the empty message while loading; it is shown again only if the list is
                // still empty afterwards.
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            protected SearchResult doInBackground(Void... params) {
                ElvotiaV3WS ws = new ElvotiaV3WS();
                SearchResult result;
                try {
                    // A TokenException or IOException makes the task return null, so onPostExecute
                    // leaves the list and searchResult unchanged.
                    result = ws.search(Settings.getInstance().getVerticalMetier().getShortName(), structureId, serializedSearch, page);
                } catch (TokenException ex) {
                    ex.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                if (result != null && result.getResults() != null && result.getResults().size() > 0) {

                    for (SearchResult.LightDocument doc : result.getResults()) {
                        // A structure is fetched remotely only when this id and version pair is
                        // missing from the local database.
                        Structure structure = StructureDAO.getInstance().findByIdAndVersion(doc.getStructureId(), doc.getStructureVersion());
                        if (structure == null) {
                            try {
                                RemoteStructure remoteStructure;
                                remoteStructure = ws.getStructure(Settings.getInstance().getVerticalMetier().getShortName(), doc.getStructureId(), doc.getStructureVersion());
                                 // A null remote structure is skipped without error, and the list
                                 // caching below runs only when the structure was stored.
                                 Structure stored = remoteStructure != null ? RemoteStructure.handleStructure(remoteStructure) : null;
                                 if (stored != null) {
                                    Structure.handleRelation(stored);
                                    // After a new structure is stored, all list ids referenced by
                                    // structure fields are checked, and each positive id with no
                                    // local ListItem is downloaded and saved item by item.
                                    List<Long> listId = StructureFieldDAO.getInstance().findAllListIds();
                                    if (listId != null) {
                                        for (Long id : listId) {
                                            ListItem item = ListItemDAO.getInstance().findByPrimaryKey(id);
                                            if (item == null && id > 0) {
                                                List<RemoteListItem> remoteList = ws.getList(Settings.getInstance().getVerticalMetier().getShortName(), id, null);
                                                if (remoteList != null) {
                                                    for (RemoteListItem remoteItem : remoteList) {
                                                        ListItem nItem = new ListItem(remoteItem);
                                                        ListItemDAO.getInstance().createOrUpdate(nItem);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (TokenException e) {
                                e.printStackTrace();
                                // Any failure while caching discards the whole page by returning
                                // null, even though the search call itself succeeded.
                                return null;
                            } catch (DAOException e) {
                                e.printStackTrace();
                                return null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                    return result;
                } else {
                    // A null, empty or result-less response is passed through unchanged, and
                    // onPostExecute then appends nothing.
                    return result;
                }
            }

            @Override
            protected void onPostExecute(SearchResult result) {
                progressBar.setVisibility(View.GONE);

                // searchResult is replaced only by a page that has a results list, so a failed
                // load keeps the previous next-page value and scrolling can retry it.
                if (result != null && result.getResults() != null) {

                    searchResult = result;
                    // The subtitle is set only for a positive total, so a zero total leaves any
                    // earlier subtitle in place.
                    if (searchResult.getTotalCount() > 0) {
                        getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.documents_found, searchResult.getTotalCount(), searchResult.getTotalCount()));
                    }
                    // Appends after the existing rows, for example with 20 rows already shown a
                    // page of 10 lands at positions 20 to 29.
                    int startIdx = resultsAdapter.getItemCount();

                    for (int i = 0; i < result.getResults().size(); i++) {
                        resultsAdapter.add(i + startIdx, result.getResults().get(i));
                    }
                }

                // The empty message appears only when no rows exist after this load, which
                // includes a failed first page.
                if (resultsAdapter.getItemCount() == 0) {
                    resultsView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Cleared whether or not the page loaded, so the next scroll can request again.
                loadingPage = false;
            }
        };

        task.execute();
    }

    /**
     * Imports one document and optionally opens it read-only, provided there is network and no
     * other single import is running. The choice compares the local updatedAt in UTC millis with
     * the remote time. With no local copy it downloads, with an older local copy (for example 1000
     * against 2000) it prompts, and with an equal or newer copy it opens that copy when display is
     * true.
     */
    public void downloadSubmission(final SearchResult.LightDocument doc, final boolean display) {
        if (!NetworkHelper.isConnected(this)) {
            alert(getString(R.string.no_network));
            return;
        }
        if (!downloadInProgress) {
            Document existing = DocumentDAO.getInstance().findByUuid(doc.getId());
            if (existing == null || existing.getUpdatedAt().getUTCTimeInMillis() < doc.getUpdatedAt().getTime()) {
                if (existing != null && existing.getUpdatedAt().getUTCTimeInMillis() < doc.getUpdatedAt().getTime()) {
                    promptUpdate(existing, doc);
                } else {
                    AsyncTask<Void, Void, Document> task = new AsyncTask<Void, Void, Document>() {

                        @Override
                        protected void onPreExecute() {
                            downloadInProgress = true;
                            resultsAdapter.setDocumentLoading(doc.getId());
                        }

                        @Override
                        protected Document doInBackground(Void... params) {
                            // A ServiceException counts as a failed import; on success the stored
                            // document is reloaded by uuid so its local id can be used.
                            ImportSubmissionTask task = new ImportSubmissionTask(SearchResultActivity.this, doc.getId());
                            boolean downloadOk = false;
                            try {
                                downloadOk = task.perform();
                            } catch (ServiceException e) {
                                e.printStackTrace();
                            }
                            return downloadOk ? DocumentDAO.getInstance().findByUuid(doc.getId()) : null;
                        }

                        @Override
                        protected void onPostExecute(Document document) {
                            onImported(document);
                        }

                        // Clears the in-progress flag first so another import can start. On
                        // success it marks the row downloaded and opens it only when display is
                        // true; on failure it redraws all rows so the row no longer shows as
                        // loading.
                        protected void onImported(Document document) {
                            downloadInProgress = false;
                            if (document != null) {
                                resultsAdapter.setDocumentDownloaded(document.getUuid());
                                if (display) {
                                    ActivityActions.READONLY_ITEM.perform(SearchResultActivity.this, 1221, document.getId(), true);
                                }

                            } else {
                                resultsAdapter.notifyDataSetChanged();
                            }
                        }
                    };
                    task.execute();
                }
            } else if (display) {
                // The local copy is current, so it is opened directly without any network call.
                ActivityActions.READONLY_ITEM.perform(this, 1221, existing.getId(), true);
            }
        } else {
            alert("Une fiche est déjà en cours de téléchargement");
        }
    }

    /**
     * Asks whether to refresh an outdated local copy. Update re-imports it with the same loading
     * flag and then opens it, while Ignore opens the existing local copy unchanged.
     */
    private void promptUpdate(final Document document, final SearchResult.LightDocument lightDocument) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.warning));

        // set dialog message
        alertDialogBuilder
                .setMessage("La fiche sélectionnée à une verison plus récente que la version en local, voulez-vous la mettre à jour?")
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        AsyncTask<Void, Void, Document> task = new AsyncTask<Void, Void, Document>() {

                            @Override
                            protected void onPreExecute() {

                                downloadInProgress = true;
                                // Marks the row as loading by its uuid, the same way
                                // downloadSubmission does.
                                resultsAdapter.setDocumentLoading(lightDocument.getId());

                            }

                            @Override
                            protected Document doInBackground(Void... params) {

                                ImportSubmissionTask task = new ImportSubmissionTask(SearchResultActivity.this, lightDocument.getId());
                                boolean downloadOk = false;
                                try {
                                    downloadOk = task.perform();
                                } catch (ServiceException e) {
                                    e.printStackTrace();
                                }
                                return downloadOk ? DocumentDAO.getInstance().findByUuid(lightDocument.getId()) : null;

                            }

                            @Override
                            protected void onPostExecute(Document document) {
                                onImported(document);
                            }

                            protected void onImported(Document document) {
                                downloadInProgress = false;
                                if (document != null) {

                                    resultsAdapter.setDocumentDownloaded(document.getUuid());
                                    // Opens the refreshed document on every successful import,
                                    // because this path has no display flag.
                                    ActivityActions.READONLY_ITEM.perform(SearchResultActivity.this, 1221, document.getId(), true);

                                } else {
                                    resultsAdapter.notifyDataSetChanged();
                                }

                            }
                        };
                        task.execute();

                    }
                })
                .setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the older local copy using its local id, not the uuid of the
                        // search result.
                        ActivityActions.READONLY_ITEM.perform(SearchResultActivity.this, 1221, document.getId(), true);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    /**
     * Toggles one row and writes the pluralised selection count into the action mode title, so it
     * must only be called while actionMode is non-null.
     */
    public void myToggleSelection(int idx) {
        resultsAdapter.toggleSelection(idx);
        String subTitle = String.format(getResources().getQuantityString(R.plurals.selection, resultsAdapter.getSelectedItemCount()), resultsAdapter.getSelectedItemCount());
        actionMode.setTitle(subTitle);
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_search_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.save) {
            // The positions are read before mode.finish(), since finishing runs
            // onDestroyActionMode, which clears the adapter's selections.
            List<Integer> selected = resultsAdapter.getSelectedItems();
            selectedCount = selected.size();
            mode.finish();
            downloadSelected(selected);
            handled = true;
        } else if (itemId == R.id.selectAll) {
            // Selections are cleared first because toggling alone would unselect rows that were
            // already selected; after the loop every row is selected.
            resultsAdapter.clearSelections();
            for (int i = 0; i < resultsAdapter.getItemCount(); i++) {
                myToggleSelection(i);
            }
            handled = true;
        } else if (itemId == R.id.selectNone) {
            resultsAdapter.clearSelections();
            // Same title update as myToggleSelection, now showing a count of zero.
            String subTitle = String.format(getResources().getQuantityString(R.plurals.selection, resultsAdapter.getSelectedItemCount()), resultsAdapter.getSelectedItemCount());
            actionMode.setTitle(subTitle);
            handled = true;
        }
        return handled;
    }

    /**
     * Imports the given adapter positions one after another behind a non-cancelable progress
     * dialog, with the screen orientation locked until the loop ends.
     */
    private void downloadSelected(final List<Integer> positions) {

        final ProgressDialog progressDialog = new ProgressDialog(this);

        AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                OrientationHelper.lockScreenOrientation(SearchResultActivity.this);

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                // The maximum equals the number of positions, so each import advances the bar by
                // one step.
                progressDialog.setMax(positions.size());
                progressDialog.setTitle("Téléchargement en cours");
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setCancelable(false);
                progressDialog.show();

            }

            @Override
            protected Boolean doInBackground(Void... params) {
                for (int i = 0; i < positions.size(); i++) {
                    // Positions refer to adapter rows as they were when save was pressed.
                    SearchResult.LightDocument doc = resultsAdapter.getItem(positions.get(i));
                    ImportSubmissionTask task = new ImportSubmissionTask(SearchResultActivity.this, doc.getId());
                    boolean downloadOk = false;
                    try {
                        downloadOk = task.perform();
                    } catch (ServiceException e) {
                        e.printStackTrace();
                    }

                    // Only a successful import marks the parent and its details with DOWNLOADED
                    // status as saved from the server; a failed import is skipped but still counts
                    // toward progress.
                    if (downloadOk) {
                        Document dDoc = DocumentDAO.getInstance().findByUuid(doc.getId());

                        List<Document> details = DocumentDAO.getInstance().findDetails(dDoc.getId());
                        for (Document detail : details) {
                            if (detail.getStatus() == Document.DocumentStatusEnum.DOWNLOADED) {
                                detail.setSavedFromServer(true);
                                DocumentDAO.getInstance().update(detail);
                            }
                        }
                        dDoc.setSavedFromServer(true);
                        DocumentDAO.getInstance().update(dDoc);
                    }

                    // Published as i + 1, so the bar reaches its maximum after the last document.
                    publishProgress(i + 1);
                }

                // Returns true even when some imports failed, so success is not reported per
                // document.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onImportFinished(result);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }

            protected void updateProgress(Integer... progress) {
                progressDialog.setProgress(progress[0]);
            }

            protected void onImportFinished(Boolean success) {
                progressDialog.dismiss();
                // Restores sensor-driven orientation after the lock set in onPreExecute.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                resultsAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    @Override
    public void onBackPressed() {
        // Runs the same cleanup as the done button, so both ways of leaving remove the search
        // documents.
        cleanupSearchDocuments();
        super.onBackPressed();
    }

    // Deletes the documents fetched for the search, with their relations and unshared details.
    private void cleanupSearchDocuments() {
        // All deletions share one transaction; a DAOException on one document is logged and the
        // loop moves on to the next.
        PictbaseDB.getInstance().beginTransaction();
        try {
            for (Document doc : DocumentDAO.getInstance().findSearchDocuments()) {
                try {
                    ArrayList<Document> details = new ArrayList<>();
                    ArrayList<DocumentRelation> relations = new ArrayList<>();
                    // Fills details and relations with what belongs to this document, so the
                    // relations can be deleted before deciding which details to keep.
                    DocumentDAO.getInstance().collectDetails(doc, details, relations);
                    for (DocumentRelation relation : relations) {
                        DocumentRelationDAO.getInstance().delete(relation.getId());
                    }
                    for (Document detail : details) {
                        // A detail is deleted only when no relation still points to it as
                        // detail_document_id once this document's relations are gone, so details
                        // shared with other documents are kept.
                        List<DocumentRelation> otherRels = DocumentRelationDAO.getInstance().findAllByField("detail_document_id", String.valueOf(detail.getId()), null);
                        if (otherRels.isEmpty()) {
                            DocumentDAO.getInstance().delete(detail.getId());
                        }
                    }
                    // The parent document is deleted last, after its relations and unshared
                    // details.
                    DocumentDAO.getInstance().delete(doc.getId());
                } catch (DAOException e) {
                    Timber.d("DAOException while cleanup", e);
                }
            }
        } finally {
            // Marked successful in finally, so the transaction is marked successful even when the
            // loop throws something other than a DAOException.
            PictbaseDB.getInstance().transactionSuccessfull();
        }
        PictbaseDB.getInstance().endTransaction();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode lets the next long press start a new selection, and the done button
        // hidden on entry is shown again.
        actionMode = null;
        resultsAdapter.clearSelections();
        resultsAdapter.setActionModeOn(false);
        doneButton.show();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Passes every touch to the long-press detector but returns false, so the RecyclerView
        // still handles scrolling and row clicks itself.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

}
