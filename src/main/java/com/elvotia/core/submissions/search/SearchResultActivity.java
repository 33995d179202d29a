/*
 * Shows server results for the serialized search and structure id sent by SearchActivity, loading
 * page after page as the list nears its end. Before a page is shown, it fetches the structure of
 * any submission whose version is missing locally, along with the lists that have no local row.
 * downloadSubmission imports one submission as a local document unless the local copy is at least
 * as new. A long press starts a selection mode whose save action passes the selected positions to
 * BulkImportTask. Leaving through back or the search button deletes every search document in one
 * transaction. The flags loadingPage and downloading keep page loads and downloads to one at a
 * time.
 */
package com.elvotia.core.submissions.search;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Toast;

import com.elvotia.air.api.ElvotiaApi;
import com.elvotia.air.api.models.DAASubmission;
import com.elvotia.core.R;
import com.elvotia.core.api.ElvotiaV3WS;
import com.elvotia.core.api.exception.ServiceException;
import com.elvotia.core.api.remotemodel.RemoteStructure;
import com.elvotia.core.api.servicetask.ImportSubmissionTask;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.ListItemDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.StructureFieldDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.ListItem;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.settings.Settings;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SearchResultActivity extends BaseActivity
    implements ActionMode.Callback, RecyclerView.OnItemTouchListener {
  /**
   * The page number sent in the first request from onCreate.
   */
  public static final int INITIAL_PAGE = 0;
  /**
   * Set from each loaded page; while it is 0 or less, scrolling loads nothing more.
   */
  private int nextPage = 0;
  private RecyclerView resultsView;
  ProgressBar progressBar;
  private TextView noResultText;
  private String serializedSearch;
  private long structureId;
  private FloatingActionButton searchFab;
  /**
   * A page is requested once the last visible row is within this many rows of the end. Example:
   * with 20 items and the last visible row at position 15, 20 <= 15 + 5, so the next page loads.
   */
  private int prefetchThreshold = 5;
  private int lastVisiblePosition;
  private int itemCount;
  /**
   * Set by the scroll listener and cleared on every path where a load ends, so at most one page
   * request runs at a time.
   */
  private boolean loadingPage;
  private GestureDetectorCompat gestureDetector;
  private ActionMode actionMode;
  SubmissionSearchAdapter adapter;
  /**
   * True only between onPreExecute and onPostExecute of a single download.
   */
  boolean downloading = false;
  /**
   * Holds every page loaded so far; it is used for the found-count subtitle and the empty check.
   */
  private List<DAASubmission> loadedSubmissions = new ArrayList<>(0);


  /**
   * For each search document, its relations are deleted first. That way the check on linked
   * documents no longer counts the relations just removed, and only linked documents that no
   * remaining relation lists as a detail get deleted.
   */
  private void deleteSearchDocuments() {
    PictbaseDB.getInstance().beginTransaction();
    try {
      for (Document document : DocumentDAO.getInstance().findSearchDocuments()) {
        ArrayList<Document> linkedDocuments = new ArrayList<>();
        ArrayList<DocumentRelation> linkedRelations = new ArrayList<>();
        DocumentDAO.getInstance().collectDetails(document, linkedDocuments, linkedRelations);
        for (DocumentRelation relation : linkedRelations) {
          DocumentRelationDAO.getInstance().delete(relation.getId());
        }
        for (Document linkedDocument : linkedDocuments) {
          //Do not delete a document which is linked to other documents
          List<DocumentRelation> byField =
              DocumentRelationDAO.getInstance().findAllByField("detail_document_id", String.valueOf(linkedDocument.getId()), null);
          if (byField.isEmpty()) {
            DocumentDAO.getInstance().delete(linkedDocument.getId());
          }
        }
        DocumentDAO.getInstance().delete(document.getId());
      }
      PictbaseDB.getInstance().transactionSuccessfull();
    } finally {
      // The transaction is marked successful only after every delete, and always ended here.
      PictbaseDB.getInstance().endTransaction();
    }
  }

  @SuppressLint("CheckResult")
  private void loadResultsPage(int pageNo) {
    // Cleared here and set again only when the loaded pages are still empty.
    progressBar.setVisibility(View.VISIBLE);
    noResultText.setVisibility(View.GONE);
    // The request runs on the io scheduler and its result on the computation scheduler. For that
    // reason every view change below is posted with runOnUiThread.
    ElvotiaApi.INSTANCE.postResearch(Settings.getInstance().getVerticalMetier().getShortName(), structureId,
        serializedSearch,
        pageNo).subscribeOn(Schedulers.io())
        .observeOn(Schedulers.computation()).subscribe(result -> {
      // Fetch the structures and lists that are missing locally
      for(DAASubmission daaSubmission : result.getSubmissions()) {
        Structure structure = StructureDAO.getInstance().findByIdAndVersion(daaSubmission.getStructureId(), daaSubmission.getStructureVersion());
        if(structure == null) {
          ElvotiaV3WS elvotiaV3WS = new ElvotiaV3WS();
          try {
            RemoteStructure remoteStructure = elvotiaV3WS.getStructure(Settings.getInstance().getVerticalMetier().getShortName(), daaSubmission.getStructureId(), daaSubmission.getStructureVersion());
            if(remoteStructure != null) {
              Structure.handleRelation(RemoteStructure.handleStructure(remoteStructure));
              // Takes the list ids of every stored structure field, not only this structure's.
              // Each positive id with no ListItem row is requested from the server.
              List<Long> remoteListIds = StructureFieldDAO.getInstance().findAllListIds();
              for(Long l : remoteListIds) {
                ListItem listItem = ListItemDAO.getInstance().findByPrimaryKey(l);
                if(listItem == null && l > 0) {
                  elvotiaV3WS.getList(Settings.getInstance().getVerticalMetier().getShortName(), l, null);
                }
              }
            }
          } catch (IOException e) {
            Timber.e(e, "%s while search", e.getClass().getName());
            // Without its structure the page can't be shown: it is dropped as on a failed request.
            runOnUiThread(() -> {
              progressBar.setVisibility(View.INVISIBLE);
              loadingPage = false;
            });
            // Returns from the whole result handler, so the page is not added and nextPage stays
            // the same. A later scroll then asks for the same page again, but a failed first page
            // is not retried, because nextPage is still 0.
            return;
          }
        }
      }
      // Added before the UI update, so the subtitle count below includes this page.
      loadedSubmissions.addAll(result.getSubmissions());
      nextPage = result.getNextPage();

      runOnUiThread(() -> {
        progressBar.setVisibility(View.INVISIBLE);
        // The plural form is chosen by the loaded count and formatted with that count and the
        // server total, for example 20 loaded of 57 found.
        getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.documents_found,
            loadedSubmissions.size(),
            loadedSubmissions.size(), result.getTotalCount()));

        // New rows go after the rows already in the adapter.
        final int pageIndex = adapter.getItemCount();

        for (int i = 0; i < result.getSubmissions().size(); i++) {
          adapter.insertItem(pageIndex + i, result.getSubmissions().get(i));
        }

        // When no page has returned any row, the screen switches to the no-result text.
        if (loadedSubmissions.isEmpty()) {
          resultsView.setVisibility(View.GONE);
          noResultText.setVisibility(View.VISIBLE);
        }

        loadingPage = false;
      });
    }, throwable -> {
      runOnUiThread(() -> {
        progressBar.setVisibility(View.INVISIBLE);
        loadingPage = false;
      });
      ErrorLogConsumer.instance.accept(throwable);
    });
  }

  /**
   * The local copy's update time in milliseconds is compared with the submission's time in seconds
   * times 1000. Example: 1,700,000,000 s becomes 1,700,000,000,000 ms. If the local copy is equal
   * or newer, it is only opened, and only when asked. If it is older, a dialog lets the user
   * update it or open the local copy read-only. If there is no local copy, it is imported in the
   * background.
   */
  public void downloadSubmission(final DAASubmission submission, final boolean displayAfterDownload) {

    if(!NetworkHelper.isConnected()) {
      alert(getString(R.string.no_network));
      return;
    }

    // While one download runs, any other call only shows an alert.
    if(!downloading) {
      final Document someDocument = DocumentDAO.getInstance().findByUuid(submission.getId());
      if(someDocument != null && someDocument.getUpdatedAt().getUTCTimeInMillis() >= submission.getUpdatedAt() * 1000L) {
        if(displayAfterDownload) {
          //Document is already there
          CustomActions.READONLY_ITEM.perform(this, 1221, someDocument.getId(),
              Boolean.TRUE);
        }
      } else if(someDocument != null && someDocument.getUpdatedAt().getUTCTimeInMillis() < submission.getUpdatedAt() * 1000L) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this,
            R.style.AppThemeAlertDialog);
        builderSingle.setTitle(getString(R.string.warning));
        builderSingle.setMessage(R.string.update_warning);
        builderSingle.setPositiveButton(getString(R.string.update),
            new ImportClickListener(this, submission));
        builderSingle.setNegativeButton(getString(R.string.ignore),
            new DocumentReadOnlyListener(this, someDocument));
        builderSingle.show();
      } else {
        new AsyncTask<Void, Void, Document>() {
          @Override protected void onPreExecute() {
            downloading = true;
            adapter.startLoading(submission.getId());
          }

          @Override protected Document doInBackground(Void... params) {
            // A ServiceException is only logged and counts as a failure. The null result then
            // clears the adapter's loading states and shows an error toast.
            ImportSubmissionTask importSubmissionTask = new ImportSubmissionTask(SearchResultActivity.this, submission.getId());
            boolean success = false;
            try {
              success = importSubmissionTask.perform();
            } catch (ServiceException e) {
              Timber.i(e);
            }
            // On success the imported document is read back by the submission's uuid.
            return success ? DocumentDAO.getInstance().findByUuid(submission.getId()) : null;
          }

          @Override protected void onPostExecute(final Document downloadedDocument) {
            downloading = false;
            if (downloadedDocument != null) {
              adapter.finishLoading(downloadedDocument.getUuid());
              if(displayAfterDownload) {
                CustomActions.READONLY_ITEM.perform(SearchResultActivity.this, 1221, downloadedDocument.getId(),
                    Boolean.TRUE);
              }
            } else {
              adapter.clearLoadingStates();
              Toast.makeText(SearchResultActivity.this, getString(R.string.search_error_msg), Toast.LENGTH_LONG).show();
            }
          }
        } .execute();
      }
    } else {
      alert("Une fiche est déjà en cours de téléchargement");
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every row is redrawn after any activity returns, so the rows reflect local changes.
    adapter.notifyDataSetChanged();
  }

  @Override public void onBackPressed() {
    //When going back from this activity delete all search documents.
    deleteSearchDocuments();
    super.onBackPressed();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_result);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Intent intent = getIntent();
    serializedSearch = intent.getStringExtra(SearchActivity.SERIALIZED_SEARCH);
    // The structure id falls back to -1 when the extra is missing.
    structureId = intent.getLongExtra(SearchActivity.STRUCTURE_ID, -1);

    resultsView = findViewById(R.id.activity_search_result_recycler_view);
    resultsView.setHasFixedSize(false);

    adapter = new SubmissionSearchAdapter(this, new ArrayList<>());

    resultsView.setAdapter(adapter);

    final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    resultsView.setLayoutManager(layoutManager);

    resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        itemCount = layoutManager.getItemCount();
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        // Needs no load already running, the end of the list within the threshold, and a next page
        // above 0.
        if (!loadingPage && itemCount <= (lastVisiblePosition + prefetchThreshold) && nextPage > 0) {
          loadResultsPage(nextPage);
          // Set right after the call. The reset is posted through runOnUiThread from another
          // thread, so it can only run after this handler returns.
          loadingPage = true;
        }
      }
    });

    resultsView.addOnItemTouchListener(this);

    progressBar = findViewById(R.id.activity_search_result_progress);
    progressBar.setVisibility(View.GONE);

    noResultText = findViewById(R.id.activity_search_result_no_result_text_view);

    searchFab = findViewById(R.id.activity_search_result_fab);
    // Deletes the search documents before finishing with RESULT_OK, the same cleanup as the back
    // button.
    searchFab.setOnClickListener(view -> {
      deleteSearchDocuments();
      setResult(RESULT_OK);
      finish();
    });

    gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
      @Override public void onLongPress(MotionEvent event) {

        View child = resultsView.findChildViewUnder(event.getX(), event.getY());

        // A long press while selection mode is on does nothing more.
        if (actionMode != null) {
          return;
        }
        // Start the contextual action bar with this activity as callback
        actionMode = startSupportActionMode(SearchResultActivity.this);
        int position = resultsView.getChildAdapterPosition(child);
        adapter.setSelectionMode(true);
        searchFab.hide();
        // The pressed row becomes the first selected row.
        myToggleSelection(position);
      }
    });

    loadResultsPage(INITIAL_PAGE);
  }

  /**
   * The title's plural form is chosen by the selected count and formatted with that count and the
   * total item count.
   */
  public void myToggleSelection(int position) {
    adapter.toggleSelection(position);
    String title =
        String.format(getResources().getQuantityString(R.plurals.my_submissions_n_selected_submissions,
        adapter.getSelectedCount()),adapter.getSelectedCount(),adapter.getItemCount());
    actionMode.setTitle(title);
  }

  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.save) {
      // The keys are read before mode.finish(), because that leads to onDestroyActionMode, which
      // clears the selection.
      List<Integer> selected = adapter.getSelectedKeys();
      mode.finish();
      ProgressDialog progressDialog = new ProgressDialog(SearchResultActivity.this);
      BulkImportTask bulkImportTask = new BulkImportTask(this, progressDialog, selected);
      bulkImportTask.execute();
      return true;
    }
    if (itemId == R.id.selectAll) {
      // Clearing first means toggling each position leaves every row selected, with the title
      // updated at each step.
      adapter.clearSelection();
      for (int i = 0; i < adapter.getItemCount(); i++) {
        myToggleSelection(i);
      }
      return true;
    }
    if (itemId == R.id.selectNone) {
      adapter.clearSelection();
      String title = String.format(getResources().getQuantityString(R.plurals.my_submissions_n_selected_submissions,
              adapter.getSelectedCount()),adapter.getSelectedCount(),adapter.getItemCount());
      actionMode.setTitle(title);
      return true;
    }
    return false;
  }

  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.menu_search_action, menu);
    return true;
  }

  @Override public void onDestroyActionMode(ActionMode mode) {
    // Clearing actionMode lets the next long press start selection again.
    actionMode = null;
    adapter.clearSelection();
    adapter.setSelectionMode(false);
    searchFab.show();
  }

  @Override public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    // Touches are only fed to the gesture detector; returning false lets rows still get their own
    // touches.
    return false;
  }

  @Override public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {}

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false tells the action mode that nothing changed.
    return false;
  }
}
