/*
 * Opens a stored document from intent extras and lets the user fill it in page by page.
 * DocumentController builds the pages, and a MultipleFlipper shows as many pages side by side as
 * there are visible columns; the step strip and the next/previous buttons move between these
 * groups, validating and saving on the way. On the last group, the Next button runs the completion
 * path: stamp the end-task time, pick a workflow trigger, optionally wait for an NFC tag, ask for
 * a location, then save or upload. After that, the activity runs a post action, returns doc_id to
 * the caller, or offers the save-item dialog. document, controller, pageFlipper and flags such as
 * readOnly, skipLocations, submitPending and waitingForNfc are shared by all these steps, and
 * setupPages needs document, structure and workflowViewModel to be assigned first. Local
 * broadcasts about sync conflicts, results from field requesters and external keyboard readers are
 * also handled here.
 */
package com.elvotia.core.edition.document;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotia.core.R;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.NFCAwareActivity;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.common.helpers.KeyboardHelper;
import com.elvotia.core.common.location.DALocationListener;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.customisation.IAction;
import com.elvotia.core.data.DataBackgroundActions;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.DocumentRelationDAO;
import com.elvotia.core.data.dao.LineDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.dao.TaskDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.data.model.Line;
import com.elvotia.core.data.model.NFCModel;
import com.elvotia.core.data.model.Structure;
import com.elvotia.core.data.model.Task;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.edition.ActivityResultHandler;
import com.elvotia.core.edition.ActivityResultRequester;
import com.elvotia.core.edition.fields.complex.relation.RelationshipFieldView;
import com.elvotia.core.edition.fields.complex.relation.gridview.SaveItemDialogBuilder;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

/**
 * Activity used to create/view/edit a Document
 */
public class DocumentActivity extends NFCAwareActivity implements ActivityResultHandler, WorkflowChooserDialog.Listener {

    /**
     * Intent extra keys read in onCreate. An absent REL_ID gives relationId -1, which means no
     * relation. DOCUMENT_UUID is consulted only when the plain "doc_id" extra is absent. IS_EDIT
     * defaults to true and every other flag defaults to false.
     */
    public static final String REL_ID             = "DOCUMENT_RELATION_ID";
    public static final String DOCUMENT_UUID      = "DOCUMENT_UUID";
    public static final String IS_EDIT            = "IS_EDIT";
    public static final String READ_ONLY          = "IS_READ_ONLY";
    public static final String IS_CREATE          = "IS_CREATE";
    public static final String FROM_SEARCH        = "from_search";
    public static final String FROM_MIGRATION     = "FROM_MIGRATION";

    // Listener reserved for external readers compatibility
    private ExternalReaderListener externalReaderListener;

    private LinearLayoutCompat buttonsHolder;
    private FloatingActionButton editModeButton;
    private AppBarLayout appBar;
    /**
     * Shown by completeDocument while a tag is awaited. handleNFCData accepts a filter-task tag
     * only while this dialog is showing.
     */
    AlertDialog waitingDialog;
    /**
     * Rebuilt by each setupPages call and still null if onCreate ends early because the document
     * is not found.
     */
    DocumentController controller;
    /**
     * Holds only the pages that were not hidden when it was filled. Its "current children" are the
     * pages shown together, one per visible column, once setPageSpan has been called.
     */
    MultipleFlipper<DocumentPage> pageFlipper;
    private ViewGroup pageHolder;
    /**
     * Set by requestActivityResult. Only its id survives a state save, and it is cleared once
     * onActivityResult has passed a result to it.
     */
    private ActivityResultRequester requester;
    private DocumentWorkflowViewModel workflowViewModel;
    Document document;
    private Structure structure;
    private Button nextButton;
    private Button previousButton;
    /**
     * When non-null, finishSubmission performs this action and finishes, instead of returning a
     * result or showing the save-item dialog.
     */
    IAction postAction;
    private StepPagerStrip stepPagerStrip;
    private NestedScrollView scrollView = null;
    // Key relative members
    private String keyBuffer;
    /**
     * Highest flipper index displayed so far. Only updateStepStrip raises it.
     */
    private int maxReachedPage;
    /**
     * Stays -1 without REL_ID. hasRelation is derived as relationId > -1, so an id of 0 still
     * counts as a relation.
     */
    private long relationId;
    private boolean isCreate;
    private boolean hasRelation        = false;
    /**
     * Once true, no location prompt is shown again for this activity. It is saved in and restored
     * from the instance state.
     */
    private boolean skipLocations      = false;
    /**
     * Set only by goToNextPage. completeDocument opens the NFC wait only after this flag is set.
     */
    private boolean submitPending;
    /**
     * Lets the layout listener act only on transitions, so buttons are hidden or shown once per
     * keyboard change, not on every layout pass.
     */
    private boolean keyboardVisible    = false;
    private boolean readOnly           = false;
    private boolean fromSearch         = false;
    private boolean fromMigration      = false;
    /**
     * Becomes true when the NFC waiting dialog opens. After that, completeDocument skips the wait,
     * and handleNFCData accepts a complete-submission tag even for documents that require
     * completion first.
     */
    private boolean waitingForNfc      = false;
    /**
     * Read from IS_EDIT (default true) and handed to the controller unchanged.
     */
    private boolean editable           = true;

    /**
     * Request codes checked in onActivityResult. EDIT_DOCUMENT with RESULT_OK refreshes the
     * controller, and COMMENT_DOCUMENT with a markdown text extra writes that comment into a line.
     */
    private static final int EDIT_DOCUMENT       = 1;
    private static final int COMMENT_DOCUMENT    = 0;

    // Dialog IDs
    private static final int DIALOG_SAVE_ITEM = 11;
    /**
     * Ids for showDialog. onCreateDialog builds these dialogs with empty button listeners, and
     * onPrepareDialog attaches the real ones each time a dialog is shown.
     */
    private static final int DIALOG_SAVE_AS_DRAFT = 16;
    private static final int DIALOG_RETRY_LOCATION = 15;

    /**
     * 'Next' button click listener
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Validates with errors shown; on the last group this starts the completion path
            // instead of moving forward.
            goToNextPage();
        }
    };

    /**
     * 'Previous' button click listener
     */
    private final View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs without error display only to refresh the strip's validity states. Its result
            // is ignored, so going back is never blocked.
            validateCurrentUnit(false);
            if (controller.isDocumentChanged()) {
                // Saving before switching groups keeps the edits made on the pages being left, and
                // resets the change flag.
                saveAndResetChanges();
            }

            scrollContentTo(0, 0);
            // The scroll to the top is posted first, so it applies after the previous group's
            // fields replace the current ones.
            displayUnit(pageFlipper.getPreviousChildren());
        }
    };

    /**
     * Watches the layout to hide the navigation buttons while the soft keyboard is shown
     */
    private void ensureDatabaseOpen() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                // Height of the root view minus the height of the visible window frame. For
                // example, with a root of 2000 px and a visible frame of 1200 px, the difference
                // of 800 exceeds 2000 / 4 = 500, so a keyboard is assumed.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > activityRootView.getRootView().getHeight() / 4) { // if more than 25% of the screen, its probably a keyboard...
                    // Buttons are hidden and the app bar collapsed only on the change to visible,
                    // so repeated layout passes do not collapse the bar again.
                    if (!keyboardVisible) {
                        buttonsHolder.setVisibility(View.GONE);
                        appBar.setExpanded(false, true);
                    }
                    keyboardVisible = true;
                } else {
                    // Only the buttons come back when the keyboard goes away; the app bar is left
                    // collapsed.
                    if (keyboardVisible) {
                        buttonsHolder.setVisibility(View.VISIBLE);
                        keyboardVisible = false;
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The layout listener uses buttonsHolder and appBar, which are assigned further down in
        // this method, before any layout pass runs.
        ensureDatabaseOpen();

        readOnly = getIntent().getBooleanExtra(READ_ONLY, false);
        isCreate = getIntent().getBooleanExtra(IS_CREATE, false);
        relationId = getIntent().getLongExtra(REL_ID, -1);
        fromSearch = getIntent().getBooleanExtra(FROM_SEARCH, false);
        fromMigration = getIntent().getBooleanExtra(FROM_MIGRATION, false);
        editable = getIntent().getBooleanExtra(IS_EDIT, true);
        // A plain literal key. createNextDocument also rewrites it, and finishSubmission and
        // completeDocument use the same key to return the id.
        long extraId = getIntent().getLongExtra("doc_id", -1);

        // A push notification opens the document by its uuid instead of its id.
        if (extraId == -1 && getIntent().hasExtra(DOCUMENT_UUID)) {
            document = DocumentDAO.getInstance().findByUuid(getIntent().getStringExtra(DOCUMENT_UUID));
        } else {
            // With neither extra present, the lookup uses id -1.
            document = DocumentDAO.getInstance().findByPrimaryKey(extraId);
        }
        // Without a document, the user is alerted and the activity cancels. None of the page setup
        // below runs.
        if (document == null) {
            alert(getString(R.string.document_not_found_msg));
            finishWithResult(RESULT_CANCELED);

        } else {
            // Loads the structure by both id and version, so the pages follow the layout version
            // the document was created with.
            structure = StructureDAO.getInstance().findByIdAndVersion(document.getStructureId(), document.getStructureVersion());
            // A BROADCAST document that is a reference is forced read-only, whatever the READ_ONLY
            // extra says.
            if (document.getStatus() == Document.DocumentStatusEnum.BROADCAST && document.isReference()) {
                readOnly = true;
            }

            // Title without a subtitle, because the subtitle reads pageFlipper and the step strip,
            // which do not exist yet.
            updateTitle(false);
            hasRelation = relationId > -1;

            pageHolder = (ViewGroup) findViewById(R.id.page_holder);
            buttonsHolder = (LinearLayoutCompat) findViewById(R.id.buttons_holder);
            editModeButton = (FloatingActionButton) findViewById(R.id.edit_mode);
            editModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves read-only mode and rebuilds the pages.
                    readOnly = false;
                    // Marks a clean start, so setupPages does not try to restore the index,
                    // requester and location flag from the null bundle passed next.
                    isCleanStart = true;
                    setupPages(null);
                }
            });
            appBar = (AppBarLayout) findViewById(R.id.appBar);

            // Workflow of the document: its current state in a header and the triggers offered
            // when the document is finished.
            workflowViewModel = KoinJavaUtils.getViewModel(this, DocumentWorkflowViewModel.class).getValue();
            // The header view stays hidden until the first header value arrives. A background
            // color is applied only when the header carries one.
            workflowViewModel.getWorkflowStatusHeader().observe(this, header -> {
                TextView headerView = (TextView) findViewById(R.id.workflow_status_header);
                headerView.setText(header.getText());
                if (header.getColor() != null) {
                    headerView.setBackgroundColor(header.getColor());
                }
                headerView.setVisibility(View.VISIBLE);
            });
            // Initialised after the observer is registered and before setupPages, which hands
            // workflowViewModel to the controller as trigger listener.
            workflowViewModel.init(document, structure);

            // The bundle is null on a fresh start. setupPages reads it only when isCleanStart is
            // false.
            setupPages(savedInstanceState);
        }
    }

    /**
     * Builds or rebuilds the whole editing UI: column containers, a fresh flipper and controller,
     * the visible pages, the restored position, the step strip, the first display, the location
     * request and the bottom padding. It is called from onCreate, the edit button and
     * reloadDocument.
     */
    private void setupPages(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int columnCount = Settings.getInstance().getDocumentDisplayColumnNumber();
        // The edit button shows an edit icon.
        if (readOnly) {
            editModeButton.setVisibility(View.VISIBLE);
            editModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
        } else {
            editModeButton.setVisibility(View.GONE);
            ((CoordinatorLayout.LayoutParams) editModeButton.getLayoutParams()).setBehavior(null);
        }
        // Clears earlier columns, so a rebuild does not stack new columns after the old ones.
        pageHolder.removeAllViews();

        // One container per configured column. For example, a setting of 2 inflates two columns,
        // and columns beyond the page count are hidden further down.
        for (int i = 0; i < columnCount; i++) {
            inflater.inflate(R.layout.document_pageholder_column, pageHolder);
        }

        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        // A new flipper starts empty, so pages from an earlier build are not kept.
        pageFlipper = new MultipleFlipper<>();
        nextButton = (Button) findViewById(R.id.next);
        previousButton = (Button) findViewById(R.id.previous);

        nextButton.setOnClickListener(nextClickListener);
        previousButton.setOnClickListener(previousClickListener);

        // If building the controller throws, the user sees the error and the activity cancels. The
        // return skips the rest, so the new flipper stays empty.
        try {
            controller = new DocumentController(this, document, readOnly, editable, document.getStatus());
            controller.setPageFlipper(pageFlipper);
            controller.setTriggerListener(workflowViewModel);
        } catch (RuntimeException e) {
            e.printStackTrace();
            alert(e.toString());
            finishWithResult(RESULT_CANCELED);
            return;
        }

        // Bottom padding is the top padding plus the button bar height, so the last fields are not
        // covered by the buttons. Before the first layout that height may be 0, which is why a
        // one-shot listener at the end sets it again.
        pageHolder.setPadding(pageHolder.getPaddingLeft(), pageHolder.getPaddingTop(), pageHolder.getPaddingRight(), pageHolder.getPaddingTop()+buttonsHolder.getHeight());

        int visiblePageCount = 0;
        // Only pages not hidden now enter the flipper and the count, but every page gets a
        // visibility listener, so the strip count follows later changes.
        for (DocumentPage page : controller.getPages()) {
            if (!page.isHidden()) {
                pageFlipper.add(page);
                visiblePageCount++;
            }

            listenToVisibility(page);
        }

        // After recreation, the page index, the pending requester and the location flag come back
        // from the keys written in onSaveInstanceState.
        if (!isCleanStart) {
            pageFlipper.setCurrentChildIndex(savedInstanceState.getInt("current_page"));
            requester = controller.getRequester(savedInstanceState.getLong("requester_id"));
            skipLocations = savedInstanceState.getBoolean("skip_locations");
        }

        // The min of inflated columns and controller pages. For example, 3 columns and 2 pages
        // hide the third column; 2 columns and 5 pages hide none.
        int childCount = pageHolder.getChildCount();
        int visibleColumnCount = getVisibleColumnCount();

        if (visibleColumnCount < childCount) {
            for (int i = childCount - 1; i >= visibleColumnCount; i--) {
                pageHolder.getChildAt(i).setVisibility(View.GONE);
            }
        }

        stepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepPagerStrip.setPageCount(visiblePageCount);

        // Tapping the strip navigates only when the setting is on, more than one visible page
        // exists and a single column is shown; otherwise the strip is hidden.
        if (Settings.getInstance().isDocumentPageNavigationEnabled() && pageFlipper.getChildCount() > 1 && getVisibleColumnCount() == 1) {
            stepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
                @Override
                public void onPageStripSelected(int position) {
                    boolean incomplete = false;
                    MultipleFlipper<DocumentPage> pageFlipper = DocumentActivity.this.pageFlipper;

                    if (controller.isDocumentChanged()) {
                        saveAndResetChanges();
                    }

                    scrollContentTo(0, 0);
                    // A negative position resets the view to the first page without any
                    // validation.
                    if (position < 0) {
                        pageFlipper.setCurrentChildIndex(0);
                        displayUnit(pageFlipper.getCurrentChildren());
                        return;
                    }

                    // Jumping forward walks pages 0 to position, accumulating validity, and stops
                    // on the first earlier page that fails without the skip-validation flag,
                    // leaving the flipper there. The target page itself never stops the walk.
                    // Because isValid accumulates, an invalid skip-validation page makes the next
                    // page without that flag stop the walk. For example, with target 3 and page 1
                    // invalid, the walk stops at index 1.
                    if (position > pageFlipper.getCurrentChildIndex()) {
                        boolean isValid = true;
                        for (int i = 0; i <= position; i++) {
                            isValid &= pageFlipper.getChildAt(i).isValid();
                            pageFlipper.setCurrentChildIndex(i);

                            if (i < position && !pageFlipper.getChildAt(i).isSkipValidation() && !isValid) {
                                incomplete = true;
                                break;
                            }
                        }
                        displayUnit(pageFlipper.getCurrentChildren());

                        if (incomplete) {
                            // Highlights the incomplete fields and scrolls to one. The alert text
                            // comes from the page now current, or falls back to the generic
                            // message.
                            validateCurrentUnit(true);

                            String invalidPreviousPageError = pageFlipper.getCurrentChild().getErrorMessage();
                            if (TextUtils.isEmpty(invalidPreviousPageError)) {
                                invalidPreviousPageError = getString(R.string.error_invalid_previous_pages);
                            }

                            alert(invalidPreviousPageError);
                        }
                    } else {
                        // Going back, or tapping the current page, jumps directly without
                        // validation.
                        pageFlipper.setCurrentChildIndex(position);
                        displayUnit(pageFlipper.getCurrentChildren());
                    }
                }
            });
        } else {
            stepPagerStrip.setVisibility(View.GONE);
        }

        // The span is set after the index is restored and before the first display, so
        // getCurrentChildren returns one page per visible column.
        pageFlipper.setPageSpan(visibleColumnCount);
        displayUnit(pageFlipper.getCurrentChildren());

        // The location is asked only when the document has no coordinates, locations were not
        // skipped and the localize-submission setting is on.
        if (!document.hasCoordinates() && !skipLocations && Settings.getInstance().localizeSubmission()) {
            startLocationUpdates();
        }

        // Sets the padding again once the button bar has a measured height, then removes itself so
        // it runs a single time. removeGlobalOnLayoutListener is the method name before
        // JELLY_BEAN.
        if(buttonsHolder!= null) {
            ViewTreeObserver vto = buttonsHolder.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    pageHolder.setPadding(pageHolder.getPaddingLeft(), pageHolder.getPaddingTop(), pageHolder.getPaddingRight(), pageHolder.getPaddingTop()+buttonsHolder.getHeight());
                    ViewTreeObserver obs = buttonsHolder.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    protected void addLocalIntentFilters(List<IntentFilter> filters) {
        super.addLocalIntentFilters(filters);
        if (filters != null) {
            filters.add(new IntentFilter("com.elvotia.pictbase.intent.CONTEXT_SYNCED"));
            filters.add(new IntentFilter("com.elvotia.pictbase.intent.TASK_UPDATE"));
        }
    }

    @Override
    protected void handleLocalIntentAction(Intent intent) {
        super.handleLocalIntentAction(intent);
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        // For every occurrence of this document's uuid in the updated list, a conflict dialog is
        // shown.
        if ("com.elvotia.pictbase.intent.CONTEXT_SYNCED".equals(action)) {
            String[] uuidsUpdated = intent.getStringArrayExtra("uuidsUpdated");
            if (uuidsUpdated != null) {
                for (String uuid : uuidsUpdated) {
                    if (uuid.equals(document.getUuid())) {
                        showContextConflictDialog();
                    }
                }
            }

        } else if ("com.elvotia.pictbase.intent.TASK_UPDATE".equals(action) && document.getTaskId() != null) {
            long[] dateIds = intent.getLongArrayExtra("updated_date_ids");
            long[] modelIds = intent.getLongArrayExtra("updated_model_ids");

            // A task that can no longer be loaded opens the deleted dialog. The date and model
            // checks still run afterwards, so several dialogs can stack.
            Task myTask = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
            if (myTask == null) {
                showDeletedOnBackOfficeDialog(getString(R.string.task_deleted_conflict));
            }

            // An absent array is treated as empty. equals on the Long task id autoboxes each long,
            // so values are compared.
            for (long dateId : dateIds != null ? dateIds : new long[0]) {
                if (document.getTaskId().equals(dateId)) {
                    showDeletedOnBackOfficeDialog(getString(R.string.task_date_conflict));
                    break;
                }
            }

            for (long modelId: modelIds != null ? modelIds : new long[0]) {
                if (document.getTaskId().equals(modelId)) {
                    showDeletedOnBackOfficeDialog(getString(R.string.task_model_conflict));
                    break;
                }
            }
        }
    }

    /**
     * Offers to give up or keep going after the back office changed this document's task.
     */
    private void showDeletedOnBackOfficeDialog(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        alertBuilder.setTitle(getString(R.string.warning));
        alertBuilder.setMessage(message);
        alertBuilder.setNegativeButton(getString(R.string.give_up), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Giving up deletes this document and closes the activity.
                ArrayList<Long> ids = new ArrayList<>(1);
                ids.add(document.getId());
                dialog.dismiss();
                // DELETE_ITEMS receives a one-element id list, and the activity finishes right
                // after the call.
                DataBackgroundActions.DELETE_ITEMS.perform(DocumentActivity.this, ids);
                finish();
            }
        });

        alertBuilder.setPositiveButton(getString(R.string.keep_going), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    /**
     * The update button delegates to ImportConfirmListener; ignore only closes the dialog.
     */
    private void showContextConflictDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        alertBuilder.setTitle(getString(R.string.warning));
        alertBuilder.setMessage(getString(R.string.context_conflict));
        alertBuilder.setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertBuilder.setPositiveButton(getString(R.string.update), new ImportConfirmListener(this));
        alertBuilder.create().show();
    }

    /**
     * Counts all controller pages, hidden ones included, and uses the column count alone before a
     * controller exists. For example, 2 columns and 5 pages give 2.
     */
    private int getVisibleColumnCount() {
        int childCount = pageHolder.getChildCount();
        return Math.min(childCount, controller != null ? controller.getPages().size() : childCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<DocumentPage> currentPage = pageFlipper.getCurrentChildren();

        if (currentPage != null && !currentPage.isEmpty()) {
            // Only the last page of the group shown is scanned for relationship fields. Their
            // lists are refreshed before the group is displayed again.
            DocumentPage page = currentPage.get(currentPage.size() - 1);
            if (page != null && page.getFields() != null) {
                for (DocumentField field : page.getFields()) {
                    if (field.getStructureField().isRelationship()) {
                        RelationshipFieldView relationshipFieldView = (RelationshipFieldView) field.getSfWrapper();
                        relationshipFieldView.refreshList();
                    }
                }
            }
            displayUnit(currentPage);
        }

        // Hides the keyboard on every resume, including a return from another activity.
        KeyboardHelper.hideKeyboard(this);
    }

    @Override
    public void handleNFCData(final NFCModel nfcModel) {
        if (nfcModel != null && nfcModel.isValid()) {
            if(nfcModel.isCompleteSubmission()) {
                // A complete-submission tag tapped before the wait started is refused when the
                // document must be completed before submission.
                if (document.isRequireCompleteToSubmit() && !waitingForNfc) {
                    alert(getString(R.string.nfc_error_fill_before_tap));
                } else {
                    final Long structureId = nfcModel.getSubmission().getStructureId();
                    // If we have the option CheckTagId we need to compare the Id in the tag and the document
                    // In every case the structure id has to match
                    if ((nfcModel.getOptions().contains("CheckTagID") && nfcModel.getId().equals(document.getTagId()) || !nfcModel.getOptions().contains("CheckTagID")) && structureId.equals(document.getStructureId())) {
                        handleValidNfcTag(nfcModel);
                    } else {
                        alert(getString(R.string.nfc_error_incorrect_structure_tag));
                    }
                }
            } else if(nfcModel.isFilterTask()) {
                // We are waiting for a tag to perform task filter option
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    Task myTask = TaskDAO.getInstance().findByPrimaryKey(document.getTaskId());
                    if (myTask != null && TaskDAO.getInstance().isTaskInFilter(nfcModel, myTask)) {
                        handleValidNfcTag(nfcModel);
                    } else {
                        waitingDialog.dismiss();
                        alert(getString(R.string.nfc_error_incorrect_tag));
                    }
                }
            } else if (nfcModel.isFillFields()) {
                // Posting runs the field filling after the NFC callback returns, on the thread
                // that created the handler.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.populateFields(nfcModel);
                        success(getString(R.string.nfc_inform_tag_loaded));
                    }
                });
            }
        } else {
            alert(getString(R.string.nfc_error_incorrect_tag));
        }
    }

    /**
     * Posts the checked submission to the handler, so it runs after the current NFC callback
     * instead of inside it.
     */
    private void handleValidNfcTag(final NFCModel nfcModel) {
        Handler handler = new Handler();
        handler.post(new SubmitAfterCheckRunnable(this, nfcModel));
    }

    /**
     * Writes the current time in epoch milliseconds, as a string, into the end-time field named by
     * the tag's target. Nothing happens when there is no target or the field name is empty.
     */
    static void applyNfcEndTime(DocumentActivity activity, NFCModel model) {
        if (model.getTarget() != null  && !TextUtils.isEmpty(model.getTarget().getEndTimeField())) {
            activity.controller.setFieldValue(model.getTarget().getEndTimeField(), String.valueOf(Calendar.getInstance().getTimeInMillis()));
        }
    }

    // SAVE & RESTORE ACTIVITY STATE
    // ----------------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in setupPages and onRestoreInstanceState. The
        // requester id is written only when a request is pending.
        super.onSaveInstanceState(outState);

        if (requester != null) {
            outState.putLong("requester_id", requester.getRequesterId());
        }

        outState.putInt("current_page", pageFlipper.getCurrentChildIndex());
        outState.putBoolean("skip_locations", skipLocations);
        outState.putBoolean("isWaitingNFC", waitingForNfc);

        controller.saveValues(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The controller state comes back before the flags.
        controller.restoreValues(savedInstanceState);
        // skipLocations is also read in setupPages. waitingForNfc is restored only here, so
        // completeDocument will not open a second wait after recreation.
        skipLocations = savedInstanceState.getBoolean("skip_locations");
        waitingForNfc = savedInstanceState.getBoolean("isWaitingNFC", false);
    }

    // DIALOGS
    // ----------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        final boolean send;
        if (args != null) {
            send = args.getBoolean("send", false);
        } else {
            send = false;
        }
        switch (id) {
            // Retry location: the neutral button asks for the last known location. A location
            // saves coordinates and finishes the submission; no location or a denial opens the
            // save-as-draft dialog with the same arguments.
            case DIALOG_RETRY_LOCATION:
                final boolean finalSend = send;
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Button has to be create here in order to do not close the dialog
                        onLastLocation(new DALocationListener() {
                            @Override
                            public void onLastLocationProvided(@Nullable Location location) {
                                if (location != null) {
                                    controller.setLocation(location.getLatitude(), location.getLongitude());
                                    finishSubmission(finalSend);
                                    dialog.dismiss();
                                } else {
                                    showDialog(DIALOG_SAVE_AS_DRAFT, args);
                                }
                            }

                            @Override
                            public void onLocationDenied(boolean withNeverAskAgain) {
                                showDialog(DIALOG_SAVE_AS_DRAFT, args);
                            }
                        });
                    }
                });
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping sets the flag for the rest of this activity, so later
                        // submissions and createNextDocument do not ask again.
                        skipLocations = true;
                        finishSubmission(finalSend);
                        dialog.dismiss();
                    }
                });
                break;

            case DIALOG_SAVE_AS_DRAFT:
                final boolean finalSend1 = send;
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves as a draft. The send flag here decides whether a save failure also
                        // closes the activity.
                        setSyncProgressVisible(finalSend1);
                        dialog.dismiss();
                    }
                });
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipLocations = true;
                        finishSubmission(finalSend1);
                        dialog.dismiss();
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        Dialog dialog;
        switch (dialogId) {
	        case DIALOG_SAVE_ITEM:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // New item reuses the structure for a fresh document, home switches to
                        // home, and my tasks also opens the tasks. Any other button goes home and
                        // opens my items.
                        switch (which) {
                            case SaveItemDialogBuilder.BUTTON_NEW_ITEM:
                                createNextDocument();
                                break;
                            case SaveItemDialogBuilder.BUTTON_HOME:
                                CustomActions.SWITCH_TO_HOME.perform(DocumentActivity.this);
                                break;
                            case SaveItemDialogBuilder.BUTTON_MY_TASKS:
                                CustomActions.SWITCH_TO_HOME.perform(DocumentActivity.this);
                                CustomActions.MY_TASKS.perform(DocumentActivity.this);
                                break;
                            default:
                                CustomActions.SWITCH_TO_HOME.perform(DocumentActivity.this);
                                CustomActions.MY_ITEMS.perform(DocumentActivity.this);
                                break;
                        }
                    }
                };

                SaveItemDialogBuilder saveItemBuilder = new SaveItemDialogBuilder(this);
                saveItemBuilder.setOnButtonClickListener(listener);
                dialog = saveItemBuilder.getDialog();
                break;

	        case DIALOG_RETRY_LOCATION:
	            // Both buttons get null listeners here and real ones in onPrepareDialog. This
	            // dialog can be cancelled, but save-as-draft cannot, so the user must choose.
	            dialog = builder.setTitle(R.string.warning).setCancelable(true)
	                    .setMessage(R.string.document_no_location)
	                    .setNeutralButton(R.string.get_last_known_location, null)
	                    .setNegativeButton(R.string.skip_locations, null).create();
	            break;
	        case DIALOG_SAVE_AS_DRAFT:
	            dialog = builder.setCancelable(false).setTitle(R.string.warning)
	                    .setMessage(R.string.no_last_known_locations)
	                    .setNeutralButton(R.string.doc_save_as_draft, null)
	                    .setNegativeButton(R.string.skip_locations, null)
	                    .create();
	            break;

	        default:
	            // Unknown ids fall back to the parent's dialogs.
	            dialog = super.onCreateDialog(dialogId);
        }
        
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Runs without error display only to refresh the strip's validity states before leaving.
        validateCurrentUnit(false);

        // Skip this step when the document is configured as read only
        if (!readOnly && (controller.isDocumentChanged() || isCreate)) {
            showSaveChangesDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Yes saves, shows a toast, broadcasts the update and goes back; no may delete a new
     * document's data before going back.
     */
    private void showSaveChangesDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext(), R.style.AppThemeAlertDialog);
        alertBuilder.setTitle(getString(R.string.warning));
        alertBuilder.setMessage(getString(R.string.do_you_save));
        alertBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                saveAndResetChanges();
                Toast.makeText(DocumentActivity.this, R.string.doc_save_as_draft, Toast.LENGTH_LONG).show();
                BroadcastHelper.notifyDocumentUpdate(DocumentActivity.this, document.getId());
                // Calls the parent's back handling directly, so this class's onBackPressed and its
                // dialog are not entered again.
                DocumentActivity.super.onBackPressed();
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                // Discarding a new document removes its collected relations, its details except
                // BROADCAST ones and the relation it was opened through, inside one transaction.
                // On a failure the transaction is not marked successful, and the activity still
                // goes back.
                if (isCreate) {
                    PictbaseDB.getInstance().beginTransaction();
                    try {
                        ArrayList<Document> clean = new ArrayList<>();
                        ArrayList<DocumentRelation> rels = new ArrayList<>();
                        DocumentDAO.getInstance().collectDetails(document, clean, rels);
                        for (DocumentRelation rel : rels) {
                            DocumentRelationDAO.getInstance().delete(rel.getId());
                        }
                        for (Document doc : clean) {
                            if (!doc.getStatus().equals(Document.DocumentStatusEnum.BROADCAST)) {
                                DocumentDAO.getInstance().delete(doc.getId());
                            }
                        }
                        // Also removes the relation passed in REL_ID, inside the same transaction.
                        if (hasRelation) {
                            DocumentRelationDAO.getInstance().delete(relationId);
                        }
                        PictbaseDB.getInstance().transactionSuccessfull();
                    } catch (RuntimeException e) {
                        Timber.d(e, "Exception while dialogAskSave");
                    } finally {
                        PictbaseDB.getInstance().endTransaction();
                    }
                }
                DocumentActivity.super.onBackPressed();
            }
        });

        alertBuilder.create().show();
    }

    @Override
    public Context getContext() {
        return this;
    }

    // ACTIVITY RESULT HANDLING
    // ----------------------------------------------------------------

    @Override
    public void requestActivityResult(ActivityResultRequester requester, int requestCode, Intent intent) {
        // Only one request is tracked at a time; a second call replaces the requester before the
        // first result arrives.
        this.requester = requester;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These two codes are checked first. A tracked requester still receives the result
        // afterwards.
        if (requestCode == EDIT_DOCUMENT && resultCode == RESULT_OK) {
            controller.update();
        }

        if (requestCode == COMMENT_DOCUMENT && resultCode == RESULT_OK && data != null && data.hasExtra("KEY_MARKDOWN_ACTIVITY_TEXT")) {
            handleBackgroundTaskIntent(data);
        }

        if (requester != null) {
            requester.processActivityResult(requestCode, resultCode, data);
            // After a relationship field has consumed a result, the relationship lists on the last
            // page of the group shown are refreshed. The requester is then cleared, so later
            // results go to the parent.
            if (requester instanceof RelationshipFieldView) {
                List<DocumentPage> currentPage = pageFlipper.getCurrentChildren();
                if (currentPage != null && !currentPage.isEmpty()) {
                    DocumentPage page = currentPage.get(currentPage.size() - 1);
                    if (page != null && page.getFields() != null) {
                        for (DocumentField field : page.getFields()) {
                            if (field.getStructureField().isRelationship()) {
                                RelationshipFieldView relationshipFieldView = (RelationshipFieldView) field.getSfWrapper();
                                relationshipFieldView.refreshList();
                            }
                        }
                    }
                }
            }
            requester = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the returned comment in the line with the given id, then copies it into the matching
     * field on the last page of the group shown. Any RuntimeException, including one from a line
     * that cannot be loaded, is printed and the update dropped.
     */
    private void handleBackgroundTaskIntent(Intent data) {
        String comment = data.getStringExtra("KEY_MARKDOWN_ACTIVITY_TEXT");
        Long lineId = data.getLongExtra("KEY_MARKDOWN_ACTIVITY_LINE_ID", DAConstants.UNKNOWN_ID);
        // Compared against -1 directly, while the extra's default is DAConstants.UNKNOWN_ID.
        if (lineId != -1) {
            try {
                Line line = LineDAO.getInstance().findByPrimaryKey(lineId);
                line.setValue(comment);
                LineDAO.getInstance().createOrUpdate(line);

                Long cellId = line.getStructureFieldId();

                List<DocumentPage> currentPage = pageFlipper.getCurrentChildren();
                if (currentPage != null && !currentPage.isEmpty()) {
                    DocumentPage page = currentPage.get(currentPage.size() - 1);
                    if (page != null && page.getFields() != null) {
                        for (DocumentField field : page.getFields()) {
                            if (field.getStructureField().getId().equals(cellId)) {
                                field.getSfWrapper().setValue(comment);
                            }
                        }
                    }
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    // UTILITY METHODS
    // ----------------------------------------------------------------

    /**
     * Sets the result of the Activity and finishes it
     */
    private void finishWithResult(int result) {
        // Returns the launching intent as result data, so the caller gets its own extras back,
        // including a doc_id that createNextDocument may have replaced.
        Intent intent = getIntent();
        setResult(result, intent);
        finish();
    }

    /**
     * Fills each visible column with the field views of its page. For example, a group of pages 3
     * and 4 puts page 3 in column 0 and page 4 in column 1. A null entry leaves its column empty.
     * Buttons, strip, title and padding are then refreshed.
     */
    private void displayUnit(List<DocumentPage> pages) {
        int columnCount = getVisibleColumnCount();

        for (int i = 0; i < columnCount; i++) {
            ViewGroup pageColumn = (ViewGroup) pageHolder.getChildAt(i);
            pageColumn.removeAllViews();

            DocumentPage page = pages.get(i);
            if (page != null) {
            List<DocumentField> fields = page.getFields();
                for (DocumentField field : fields) {
                    // Clears the highlight left by an earlier validation before the view is shown
                    // again.
                    field.getSfWrapper().resetBackgroundColor();

                    pageColumn.addView(field.getSfWrapper().getView());
                }
            }
        }

        updateNavigationButtonState();
        updateStepStrip();
        updateTitle(true);
        pageHolder.setPadding(pageHolder.getPaddingLeft(), pageHolder.getPaddingTop(), pageHolder.getPaddingRight(), pageHolder.getPaddingTop()+buttonsHolder.getHeight());
    }

    /**
     * Saves the document. A task-related document then closes with RESULT_CANCELED; any other
     * document gets the save-item dialog. A failure alerts, and closes the activity only when
     * finish is true.
     */
    private void setSyncProgressVisible(boolean finish) {
        try {
            controller.save();
            if (document.isRelatedToTask()) {
                finishWithResult(RESULT_CANCELED);
            } else {
                showDialog(DIALOG_SAVE_ITEM);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            alert(String.format(getString(R.string.document_save_error), e.toString()));

            if (finish) {
                finishWithResult(RESULT_CANCELED);
            }
        }
    }

    /**
     * A failed save alerts and cancels the activity. On success the caller continues normally.
     */
    private void saveDocument(boolean send) {
        try {
            controller.save();
        } catch (RuntimeException e) {
            e.printStackTrace();
            alert(String.format(getString(R.string.document_save_error), e.toString()));
            finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * Clearing the change flag after saving stops the next check from saving again. A failure is
     * only printed and the flag stays set.
     */
    private void saveAndResetChanges() {
        try {
            controller.save();
            controller.resetDocumentChangeFlag();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry point so other classes in this package can run the full validation.
     */
    static boolean validateAllPages(DocumentActivity activity, boolean errorNeeded) {
        return activity.validateAllPages(errorNeeded);
    }

    private boolean validateAllPages(boolean errorNeeded) {
        boolean valid = validateCurrentUnit(errorNeeded);
        MultipleFlipper<DocumentPage> pageFlipper = DocumentActivity.this.pageFlipper;

        // Starts right after the group already checked, using the configured column count. For
        // example, 2 columns at index 2 start at page 4. Any later page with an incomplete
        // mandatory field makes the result invalid.
        for (int i = Settings.getInstance().getDocumentDisplayColumnNumber() + pageFlipper.getCurrentChildIndex(); i < pageFlipper.getChildCount(); i++) {
            DocumentPage child = pageFlipper.getChildAt(i);
            if (child != null && child.highlightIncompleteMandatoryFields() != null) {
                valid = false;
                break;
            }
        }
        stepPagerStrip.setValidityStates(controller.getPageValidities());

        return valid;
    }

    /**
     * Checks every page from index 0 to the end of the current group. For example, index 2 with 2
     * columns checks pages 0 to 3. It stops at the first failing page and refreshes the strip's
     * validity states in every case.
     */
    private boolean validateCurrentUnit(boolean errorNeeded) {
        boolean success = true;
        boolean valid = true;
        MultipleFlipper<DocumentPage> pageFlipper = DocumentActivity.this.pageFlipper;
        int visibleColumnCount = Settings.getInstance().getDocumentDisplayColumnNumber();

        for (int i = 0; i < pageFlipper.getCurrentChildIndex() + visibleColumnCount; i++) {
            DocumentPage page = pageFlipper.getChildAt(i);
            if (page != null) {
                DocumentField field = page.highlightIncompleteMandatoryFields();
                valid &= page.isValid();
                // A page fails when it has an incomplete mandatory field, or when it lacks the
                // skip-validation flag and the accumulated validity is false.
                if ((!page.isSkipValidation() && !valid) || field != null) {
                    success = false;
                    scrollToField(errorNeeded, field);
                    break;
                }
            }
        }
        stepPagerStrip.setValidityStates(controller.getPageValidities());

        return success;
    }

    private void scrollContentTo(final int x, final int y) {
        if(scrollView != null) {
        // Posting delays the scroll until queued layout work, such as the views swapped in by
        // displayUnit, has run.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(x, y);
            }
        });
        }
    }

    private void scrollToField(boolean errorNeeded, DocumentField field) {
        // Scrolls only when errors are to be shown and a field was found.
        if (errorNeeded && field != null) {
            scrollContentTo(0, field.getSfWrapper().getView().getTop());
        }
    }
    
    // STANDARD ACTIONS
    // ----------------------------------------------------------------

    private void listenToVisibility(DocumentPage page) {
        // Recounts the non-hidden pages across all controller pages, then updates the strip count
        // and the subtitle.
        page.setOnVisibilityChangeListener(new DocumentPage.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(DocumentPage page) {
                int newVisiblePageCount = 0;
                for (DocumentPage p : controller.getPages()) {
                    if (!p.isHidden()) {
                        newVisiblePageCount++;
                    }
                }

                stepPagerStrip.setPageCount(newVisiblePageCount);
                updateTitle(true);
            }
        });
    }

    /**
     * Create the next document using the information of the current Document
     */
    private void createNextDocument() {
        try {
            // We replace the Document attached to this Activity with a new one using the source Document
            document = DocumentDAO.getInstance().createDocument(document.getStructureId(), document.getStructureVersion());
            // ... And replace the Document id in the intent
            getIntent().putExtra("doc_id", document.getId());
            // Now we refresh the Controller, the fields, the pages, etc...
            controller.setDocument(document);
            // Refills the flipper from the controller's pages for the new document, with the same
            // hidden-page rule and listeners as setupPages, and starts again at the first group.
            pageFlipper.clear();
            for (DocumentPage page : controller.getPages()) {
                if (!page.isHidden()) {
                    pageFlipper.add(page);
                }
                listenToVisibility(page);
            }
            pageFlipper.setCurrentChildIndex(0);
            // Change the page in view
            displayUnit(pageFlipper.getCurrentChildren());
            
            // The location prompt can come back for the new document unless locations were skipped
            // earlier.
            if (!document.hasCoordinates() && !skipLocations && Settings.getInstance().localizeSubmission()) {
                startLocationUpdates();
            }
            scrollView.smoothScrollTo(0, 0);
        } catch (IllegalArgumentException e) {
            Log.e(DocumentActivity.class.getSimpleName(), "Failed to create next Document", e);
            alert(e.getMessage());
        }
    }

    public void updateNavigationButtonState() {
        // INVISIBLE keeps the button's space, so the layout does not shift on the first group.
        previousButton.setVisibility(!pageFlipper.isFirst() ? View.VISIBLE : View.INVISIBLE);
        if (pageFlipper.isLast()) {
            // On the last group the label matches what completeDocument will do: send directly
            // with upload-on-save, otherwise finish and choose.
            if (Settings.getInstance().isUploadOnSave()) {
                nextButton.setText(R.string.send);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null,  getResources().getDrawable(R.drawable.social_send_now_light), null );
            } else {
                nextButton.setText(R.string.document_editor_nav_finish);
                nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null,  getResources().getDrawable(R.drawable.navigation_accept_light), null );
            }
        } else {
            nextButton.setText(R.string.document_editor_nav_next);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.navigation_forward_light), null);
        }
    }

    private void updateStepStrip() {
        // Moves the strip to the flipper index and records the highest index reached.
        stepPagerStrip.setCurrentPage(pageFlipper.getCurrentChildIndex());
        if (maxReachedPage < pageFlipper.getCurrentChildIndex()) {
            maxReachedPage = pageFlipper.getCurrentChildIndex();
        }
    }

    private void updateTitle(boolean subtitle) {
        // The title always carries the structure name. The subtitle is added only when requested,
        // with the total taken from the strip's visible page count.
        setTitle(getResources().getString(R.string.submission_screen_title, getDocumentStructureName(document)));

        String pages = "";
        if (subtitle) {
            int index = pageFlipper.getCurrentChildIndex();
            int total = stepPagerStrip.getPageCount();
            int pagesPerPageFlippingUnit = getVisibleColumnCount();

            // A single column shows "page x of total" rather than a range.
            if (pagesPerPageFlippingUnit == 1) {
                pages = getString(R.string.page_title, (index + 1), total);
            } else {
                // A range that would pass the total is clipped. For example, index 4, 2 columns
                // and 5 pages give 5, 5, 5; index 2 gives 3, 4, 5.
                if (index + pagesPerPageFlippingUnit > total) {
                    pages = getString(R.string.pages_title, (index + 1), total, total);
                } else {
                    pages = getString(R.string.pages_title, (index + 1), (index + pagesPerPageFlippingUnit), total);
                }
            }
        }
        setSubTitle(pages);
    }

    private void finishSubmission(final boolean send) {
        // Saves the document, then marks it for upload when send is true, then leaves through the
        // post action, a result to a search or migration caller, or the save-item dialog. A
        // failure alerts and leaves the activity open.
        try {
            controller.save();

            if (send) {
                document.setStatus(Document.DocumentStatusEnum.UPLOADING);
                // The status is stored as its ordinal number in string form, so the order of the
                // enum constants sets the stored value.
                DocumentDAO.getInstance().updateWithId("status", String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()), document.getId(), false);
                BaseApplication.getInstance().uploadDocuments();
                inform(getResources().getQuantityString(R.plurals.uploading_documents, 1, 1));
            }

            // A redirection action wins. Then comes returning doc_id to a search or migration
            // caller, then the save-item dialog.
            if (postAction != null) {
                postAction.perform(this);
                finish();
            } else {
                if (fromSearch || fromMigration) {
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("doc_id", document.getId());
                    setResult(RESULT_OK, dataIntent);
                    finish();
                } else {
                    // Avoids showing a dialog on an activity that is already closing.
                    if (!isFinishing()) {
                        showDialog(DIALOG_SAVE_ITEM);
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e(DocumentActivity.class.getSimpleName(), "Failed to save the document", e);
            alert(String.format(getString(R.string.document_save_error), e.toString()));
        }
    }

    /**
     * Move to the next page
     * Triggered only by the 'Next' button
     */
    private void goToNextPage() {
        if (validateCurrentUnit(true)) {
            // On the last group, read-only documents simply close. Editable ones first write the
            // current time into the end-task field when the structure has one and the document
            // belongs to a task.
            if (pageFlipper.isLast()) {
                if (readOnly) {
                    finish();
                } else {
                    if (structure.getEndTaskFieldId() != null && document.getTaskId() != null) {
                        controller.setFieldValue(structure.getEndTaskFieldId(), String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    }
                    // Marks that the submission came from Next, which is required for
                    // completeDocument to wait for an NFC tag.
                    submitPending = true;
                    // With a workflow, the trigger to send with the document is chosen first: the
                    // only one available is taken, among several the user picks one.
                    WorkflowVisibility workflowVisibility = workflowViewModel.getWorkflowVisibility().getValue();
                    if (workflowVisibility == WorkflowVisibility.MULTIPLE_TRIGGER) {
                        WorkflowChooserDialog.Companion.create(structure.getId(), structure.getVersion(), workflowViewModel.getEnabledTriggers().getValue())
                                .show(getSupportFragmentManager(), "workflow_chooser");
                        // Completion waits for the user's choice, which arrives in
                        // onTriggerClicked. Without a workflow, the trigger id is left as it is.
                        return;
                    } else if (workflowVisibility == WorkflowVisibility.SINGLE_TRIGGER) {
                        document.setTriggerId(workflowViewModel.getTriggerSingleChoice().getValue().getId());
                    }
                    completeDocument();
                }

            } else {
                // Not the last group: save any changes, then show the next group from the top.
                if (controller.isDocumentChanged()) {
                    saveAndResetChanges();
                }

                scrollContentTo(0, 0);
                displayUnit(pageFlipper.getNextChildren());
            }

        } else {
            // The message comes from the flipper's current child, which validation does not move,
            // or falls back to the generic text.
            String invalidPreviousPageError = pageFlipper.getCurrentChild().getErrorMessage();
            if (TextUtils.isEmpty(invalidPreviousPageError)) {
                invalidPreviousPageError = getString(R.string.error_invalid_previous_pages);
            }

            alert(invalidPreviousPageError);

        }
    }

    /**
     * Submit the Document, ask for GPS coordinates if not available then finish & return to Home
     */
    void submitDocument(final boolean send) {
        // The location dialog needs a device with GPS, a document without coordinates, locations
        // not skipped and the localize setting on. The send flag travels to the dialog in its
        // arguments.
        boolean gpsEquipped = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        if (!document.hasCoordinates() && !skipLocations && Settings.getInstance().localizeSubmission() && gpsEquipped) {
            Bundle args = new Bundle();
            args.putBoolean("send", send);
            showDialog(DIALOG_RETRY_LOCATION, args);
        } else {
            finishSubmission(send);
        }
    }

    /**
     * Show a dialog to ask user if he wants to save or send the item
     */
    void completeDocument() {
        // A tag is needed when the document requires one, or when it belongs to a task with fewer
        // validated scans than the structure requires. For example, 2 required and 1 validated
        // means waiting.
        int nfcScansRequired = structure.getNbNfcScanRequired();
        boolean needNfcValidation = document.isRequireTagToSubmit()
                || ( document.isRelatedToTask() && document.getNbNfcScansValidated() < nfcScansRequired);

        // We are configured to wait for a NFC tag to be tapped before validating the document submission.
        // We display the image dialog, it will be off by the handleNfcData
        if (needNfcValidation && submitPending && !waitingForNfc) {
            AlertDialog.Builder da  = new AlertDialog.Builder(this);
            da.setTitle(getString(R.string.nfc_inform_waiting_tag));
            da.setView(getLayoutInflater().inflate(R.layout.image_dialog, null));

            waitingDialog = da.create();
            waitingDialog.show();
            waitingForNfc = true;

        } else {

            // A document opened through a relation is saved without upload, and its id is returned
            // with RESULT_OK.
            if (hasRelation) {
                saveDocument(false);

                Intent intent = new Intent();
                intent.putExtra("doc_id", document.getId());
                setResult(RESULT_OK, intent);
                finish();

            } else {
                // With upload-on-save, the document is sent straight away; otherwise a dialog
                // offers send, save and, when there are changes, draft.
                if (Settings.getInstance().isUploadOnSave()) {
                    submitDocument(true);
                } else {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View scollView = inflater.inflate(R.layout.done_document_dialog, null);
                    final AlertDialog sendDialog = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog).setView(scollView).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

                    Button sendButton = (Button) scollView.findViewById(R.id.btn_send);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitDocument(true);
                            sendDialog.dismiss();
                        }
                    });
                    Button saveButton = (Button) scollView.findViewById(R.id.btn_save);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitDocument(false);
                            sendDialog.dismiss();
                        }
                    });
                    Button draftButton = ((Button) scollView.findViewById(R.id.btn_draft));
                    // Draft goes through onBackPressed, which shows the save-changes dialog when
                    // the document is editable and changed.
                    if (controller.isDocumentChanged()) {
                        draftButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DocumentActivity.this.onBackPressed();
                                sendDialog.dismiss();
                            }
                        });
                        draftButton.setVisibility(View.VISIBLE);
                    } else {
                        draftButton.setVisibility(View.GONE);
                    }

                    sendDialog.show();
                }
            }
        }
    }

    /**
     * The trigger picked in the workflow chooser goes with the document, which is then completed.
     */
    @Override
    public void onTriggerClicked(String transitionId) {
        // The trigger is set on the document before completion, so completeDocument runs with that
        // choice.
        document.setTriggerId(transitionId);
        completeDocument();
    }

    // LOCATION METHODS
    // ----------------------------------------------------------------

    /**
     * Asks the last known location for the document. The first time, a dialog explains why and
     * the location is only requested once the user agrees.
     */
    private void startLocationUpdates() {
        // Documents opened from a search never ask for a location. The explanatory dialog's OK
        // button hands the request to LocationDialogListener.
        if (!fromSearch) {
            if (Settings.getInstance().shouldShowDocumentLocationDialog()) {
                new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.document_location_dialog_message)
                        .setPositiveButton(android.R.string.ok, new LocationDialogListener(this))
                        .setNegativeButton(R.string.skip_locations, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                skipLocations = true;
                            }
                        })
                        .create().show();
            } else {
                onLastLocation(new DocumentLocationListener(this));
            }
        }
    }

    // DOCUMENT CHANGED ON THE SERVER
    // ----------------------------------------------------------------

    public String getDocumentUuid() {
        // Returns null while no document is loaded.
        return document != null ? document.getUuid() : null;
    }

    /**
     * Asks whether to keep editing or to take the server's version of the open document.
     */
    public void showAlteredCurrentDocumentDialog(Runnable onContinue, Runnable onUpdate) {
        // Goes through runOnUiThread, so callers on background threads may use it.
        runOnUiThread(new AlteredDocumentDialogRunnable(this, onContinue, onUpdate));
    }

    /**
     * Hides the pages and buttons and shows the progress view while the document is updated.
     */
    public void showWaitingState() {
        // Goes through runOnUiThread; reloadDocument later restores the views this hides.
        runOnUiThread(new ShowProgressRunnable(this));
    }

    /**
     * Reads the document again from the database and rebuilds the pages.
     */
    public void reloadDocument() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads by the current id and rebuilds as a clean start, then shows the pages
                // and buttons again and hides the progress view.
                document = DocumentDAO.getInstance().findByPrimaryKey(document.getId());
                isCleanStart = true;
                setupPages(null);
                pageHolder.setVisibility(View.VISIBLE);
                buttonsHolder.setVisibility(View.VISIBLE);
                findViewById(R.id.document_activity_progress).setVisibility(View.GONE);
            }
        });
    }

    // EXTERNAL KEYBOARD COMPATIBILITY
    // ----------------------------------------------------------------

    public interface ExternalReaderListener {
        /**
         * Receives each trimmed, non-empty line typed on an external reader and ended by Enter.
         */
        void onExternalReaderValue(String value);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys without a character give 0 from getUnicodeChar; trim in dispatchKeyEvent removes
        // such leading and trailing characters. Only keys that reach the activity's onKeyUp are
        // buffered.
        char pressedKey = (char) event.getUnicodeChar();
        keyBuffer += Character.toString(pressedKey);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each Enter press delivers a down and an up event, so the flush runs twice; the second
        // time the buffer is empty and nothing is sent.
        boolean consumed = false;
        if (externalReaderListener != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            keyBuffer = keyBuffer.trim();
            if (!keyBuffer.isEmpty()) {
                externalReaderListener.onExternalReaderValue(keyBuffer);
            }
            keyBuffer = "";
        } else {
            // Enter is never passed on. Without a listener it is neither dispatched nor consumed,
            // and false is returned.
            if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                if(super.dispatchKeyEvent(event)) {
                    consumed = true;
                }
            }
        }
        return consumed;
    }

    public void setExternalReaderListener(ExternalReaderListener externalReaderListener) {
        this.externalReaderListener = externalReaderListener;
        // Resetting the buffer keeps keys typed before the listener was set from being sent to it.
        keyBuffer = "";
    }

    public ExternalReaderListener getExternalReaderListener() {
        return externalReaderListener;
    }
}
