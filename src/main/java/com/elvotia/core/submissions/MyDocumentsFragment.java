/*
 * Shows the user's documents in a RecyclerView that switches between a list and a three-column
 * grid, and turns clicks and menu choices into status writes, uploads, deletions, copies, edits
 * and exports. The ViewModel's LiveData fills the shared documents list. The first delivery builds
 * both adapters over that same list, and later deliveries only refresh the current adapter.
 * Selection mode keeps positions in selectedPositions, mirrors them on each Document's selected
 * flag and on the adapter, and shows their count in the action mode title. Upload paths write a
 * status value to document rows through DocumentDAO, then ask the application to start uploading.
 */
package com.elvotia.core.submissions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.application.BaseApplication;
import com.elvotia.core.customisation.CustomActions;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.BaseDAO;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.di.KoinJavaUtils;
import com.elvotia.core.edition.document.DocumentHelper;
import com.elvotia.core.edition.document.DocumentItemAdapter;
import com.elvotia.core.settings.Settings;
import com.elvotia.core.submissions.jsonio.JSONExportActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class MyDocumentsFragment extends Fragment implements DocumentItemAdapter.OnDocumentActionListener
{
    /**
     * Assigned in onActivityCreated, so the edit and save paths that call refreshDocuments depend
     * on that callback having run.
     */
    private MyDocumentsViewModel viewModel;

    private RecyclerView recyclerView = null;

    /**
     * Both adapters wrap the same documents list, so switching view type needs no reload. They are
     * built on the first LiveData delivery and survive view recreation with the retained instance.
     */
    private DocumentItemAdapter listAdapter = null;
    private DocumentItemAdapter gridAdapter = null;

    /**
     * Created once and kept with the retained instance. onCreateView detaches them from the old
     * RecyclerView, because a RecyclerView rejects a layout manager that is still attached to
     * another one.
     */
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    /**
     * Three spans, so the grid shows three documents per row.
     */
    private GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);

    /**
     * Added only in grid mode. changeViewAdapter always removes it first, so repeated switches
     * never stack the offsets.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration()
    {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            super.getItemOffsets(outRect, view, parent, state);

            // Offsets are in pixels: 10 on each side and 50 below every grid cell.
            outRect.left = 10;
            outRect.right = 10;
            outRect.bottom = 50;
        }
    };

    /** When recyclerView hasn't items, this is put visible */
    private View emptyView = null;

    /**
     * List of selected documents
     */
    List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Null until the first LiveData delivery. setActionMode checks for null, but the menu and
     * title code dereference it directly.
     */
    DocumentItemAdapter currentAdapter = null;

    /**
     * True if we are in a specific mode in which we are allowed to select several Document
     */
    boolean actionModeActive = false;
    /**
     * Created by setActionMode(true). updateActionModeTitle does nothing while it is null.
     */
    private ActionMode actionMode = null;

    /**
     * One list object shared by both adapters. The observer clears and refills it in place, so the
     * adapters keep pointing at current data.
     */
    List<Document> documents = new ArrayList<>();

    public MyDocumentsFragment()
    {
    }

    /**
     * Sets status 1 on every document of the family of the document passed in parameters that has been sent before.
     * The 'root' document itself is left untouched.
     *
     * @param document the root of the document family
     */
    private void markRelatedAsSaved(Document document)
    {
        if (document != null)
        {
            final ArrayList<Long>     ids       = new ArrayList<>();
            final ArrayList<Document> documents = new ArrayList<>();
            final ArrayList<DocumentRelation> relations = new ArrayList<>();
            // collectDetails fills the two local lists with the document's family. The local
            // documents list shadows the field, so the displayed list is not touched.
            DocumentDAO.getInstance().collectDetails(document, documents, relations);
            for (final Document relatedDoc : documents)
            {
                // The root is skipped by comparing ids with equals, which compares Long values
                // rather than references. Only family members that report isSent qualify.
                if (!relatedDoc.getId().equals(document.getId()) && relatedDoc.isSent())
                {
                    ids.add(relatedDoc.getId());
                }
            }
            // No database write happens when no related document qualifies.
            if (!ids.isEmpty())
            {
                // One batch update writes status 1 to every collected id.
                DocumentDAO.getInstance().updateWithIds("status", String.valueOf(1), ids);
            }
        }
    }

    private void queueForUpload(final List<Long> submissions)
    {
        int count = 0;
        if (submissions != null)
        {
            count = submissions.size();
            // All status writes share one transaction. Success is marked only after the last
            // update, and endTransaction runs in finally so the transaction is closed even when an
            // update throws.
            PictbaseDB.getInstance().beginTransaction();
            try
            {
                for (final Long submission : submissions)
                {
                    DocumentDAO.getInstance()
                        .updateWithId("status", String.valueOf(2), submission,
                            false);
                }
                PictbaseDB.getInstance().transactionSuccessfull();
            }
            finally
            {
                PictbaseDB.getInstance().endTransaction();
            }
        }
        // A count of 0 covers both a null list and an empty one. In either case no upload starts
        // and only the no-documents message is shown.
        if (count == 0)
        {
            ((BaseActivity) getActivity()).inform(getString(R.string.no_documents_upload));
        }
        else
        {
            BaseApplication.getInstance().uploadDocuments();
            ((BaseActivity) getActivity()).inform(
                getActivity().getResources().getQuantityString(R.plurals.uploading_documents, count, count));
        }
    }

    /**
     * Builds the title from the selected count, used both for the plural choice and as the first
     * argument, and from the current adapter's item count (for example 2 of 10). It needs
     * currentAdapter to be non-null whenever actionMode exists.
     */
    final void updateActionModeTitle()
    {
        if (actionMode != null)
        {
            final int selectedCount = selectedPositions.size();
            final String title = getActivity().getResources()
                .getQuantityString(R.plurals.my_submissions_n_selected_submissions, selectedCount, selectedCount,
                    currentAdapter.getItemCount());
            actionMode.setTitle(title);
        }
    }

    /**
     * A forced upload first marks the sent relatives, then gives this document status 2 and starts
     * uploading. Unlike queueForUpload, it uses no transaction and shows no message.
     */
    private void uploadDocument(final Document document, boolean force)
    {
        if (document != null)
        {
            if (force)
            {
                markRelatedAsSaved(document);
            }
            DocumentDAO.getInstance()
                .updateWithId("status", String.valueOf(2), document.getId(), false);
            BaseApplication.getInstance().uploadDocuments();
        }
    }

    /**
     * The "index" argument must be present and not -1, or onCreateView throws. setRetainInstance
     * keeps the fields, including adapters and layout managers, across activity recreation.
     */
    public static MyDocumentsFragment newInstance(int sectionNumber)
    {
        final MyDocumentsFragment myFragment = new MyDocumentsFragment();

        final Bundle args = new Bundle();
        args.putInt("index", sectionNumber);
        myFragment.setArguments(args);
        myFragment.setRetainInstance(true);

        return myFragment;
    }

    /**
     * Load gridAdapter for the {@link DAConstants.VIEW_TYPE} of ordinal 2, listAdapter otherwise
     *
     * @param viewType the view type to display
     */
    public void changeViewAdapter(final DAConstants.VIEW_TYPE viewType)
    {
        // The decoration is removed before each switch, so list mode never has grid offsets and
        // grid mode has exactly one set.
        recyclerView.removeItemDecoration(itemDecoration);
        // Any running selection mode is ended before the adapter is swapped.
        setActionMode(false);

        // The choice depends on enum declaration order: only the constant at ordinal 2 selects the
        // grid.
        if (viewType.ordinal() != 2)
        {
            currentAdapter = listAdapter;
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        else
        {
            currentAdapter = gridAdapter;
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setAdapter(currentAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is requested with the activity as the owner argument.
        viewModel = KoinJavaUtils.getViewModel(getActivity(), MyDocumentsViewModel.class).getValue();

        // The fragment is the lifecycle owner, so delivery follows its lifecycle.
        viewModel.getDocuments().observe(this, list ->
        {
            // The list is refilled in place instead of being replaced, because both adapters hold
            // this same list object. A null delivery leaves it empty.
            documents.clear();
            if (list != null)
            {
                documents.addAll(list);
            }
            // emptyView is set in onCreateView, so the view must exist before data arrives.
            emptyView.setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);

            // The first delivery creates both adapters and picks one from the saved view-type
            // setting.
            if (currentAdapter == null)
            {
                listAdapter = new DocumentItemAdapter(documents,
                    R.layout.submission_item_list_view, MyDocumentsFragment.this);
                gridAdapter = new DocumentItemAdapter(documents,
                    R.layout.submission_item_grid_view, MyDocumentsFragment.this);
                changeViewAdapter(Settings.getInstance().getItemsViewType());
            }
            else
            {
                // Later deliveries hand over the same list again and redraw every item.
                currentAdapter.setDocuments(documents);
                currentAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean returnValue = false;

        // Context menu selections are dispatched to each fragment until one returns true. Only the
        // fragment visible to the user acts; the others return false.
        if (getUserVisibleHint())
        {
            // Uses the same current-position lookup as onCreateContextMenu, so the action applies
            // to the document the menu was built for.
            final Document selectedDocument = currentAdapter.getItem(currentAdapter.getCurrentPosition());

            final int itemId = item.getItemId();
            if (itemId == R.id.menu_force_upload)
            {
                uploadDocument(selectedDocument, true);
            }
            else if (itemId == R.id.menu_upload_item)
            {
                uploadDocument(selectedDocument, false);
            }
            else if (itemId == R.id.menu_delete_item)
            {
                ((MyDocumentsActivity) getActivity())
                    .deleteItem(Collections.singletonList(selectedDocument.getId()));
            }
            else if (itemId == R.id.menu_copy_item)
            {
                DocumentHelper.duplicateSubmission(getActivity(), Collections.singletonList(selectedDocument.getId()),
                    DAConstants.UNKNOWN_ID);
            }
            else if (itemId == R.id.actionMode)
            {
                setActionMode(true);
            }
            else if (itemId == R.id.edit)
            {
                DocumentHelper.edit(getActivity(), Collections.singletonList(selectedDocument.getId()));
                // After DocumentHelper.edit, the EDIT_ITEM custom action is also run for the same
                // id.
                CustomActions.EDIT_ITEM.perform(getActivity(), 10, selectedDocument.getId());
            }
            // While visible, every item consumes the event, including ids not matched above.
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflate the menu
        getActivity().getMenuInflater().inflate(R.menu.my_documents_context_menu, menu);

        final Document selectedDocument = currentAdapter.getItem(currentAdapter.getCurrentPosition());
        // Plain upload is offered only for documents that are saved or uploading.
        final boolean isUnSent          = selectedDocument.isSaved() || selectedDocument.isUploading();

        menu.findItem(R.id.menu_upload_item).setVisible(isUnSent);

        final MenuItem forceItem = menu.findItem(R.id.menu_force_upload);
        if (Settings.getInstance().isForceUploadEnabled())
        {
            // When the setting is on, force upload is always shown but enabled only for saved or
            // sent documents.
            forceItem.setEnabled(selectedDocument.isSaved() || selectedDocument.isSent());
            forceItem.setVisible(true);
        }
        else
        {
            forceItem.setVisible(false);
        }

        // Delete is hidden outside MyDocumentsActivity because the delete branch casts the host to
        // that class.
        if (!(getActivity() instanceof MyDocumentsActivity))
        {
            menu.findItem(R.id.menu_delete_item).setVisible(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View fragmentDocumentsView = inflater.inflate(R.layout.fragment_documents, container, false);
        // On a retained instance, recyclerView still refers to the previous view here.
        if (recyclerView != null)
        {
            // The layout managers are retained, so they must leave the old view before reuse.
            recyclerView.setLayoutManager(null);
        }
        recyclerView = (RecyclerView) fragmentDocumentsView.findViewById(R.id.fragment_documents_recycler_view);

        emptyView = fragmentDocumentsView.findViewById(android.R.id.empty);

        final Bundle arguments = getArguments();
        if (null == arguments)
        {
            throw new RuntimeException("DocumentsFragment opened without any argument passed");
        }

        // newInstance always supplies "index". A missing key returns the default -1 and is
        // rejected like an explicit -1.
        if (arguments.getInt("index", -1) == -1)
        {
            throw new RuntimeException("DocumentsFragment opened without any argument passed");
        }

        return fragmentDocumentsView;
    }

    @Override
    public void onDocumentClick(@NotNull Document item)
    {
        // In selection mode a click toggles the document. Outside it, a click runs the EDIT_ITEM
        // action for the document.
        if (actionModeActive)
        {
            // Selection is tracked by position in documents, found with indexOf and so with
            // Document's equals, not by id.
            final int index = documents.indexOf(item);
            if (selectedPositions.contains(index))
            {
                // The cast makes this remove(Object), which removes the value. For example, index
                // 3 removes the entry equal to 3, not the entry at index 3.
                selectedPositions.remove((Integer) index);
            }
            else
            {
                selectedPositions.add(index);
            }
            // Keeps three records in step: the position list, the Document flag and the adapter's
            // view.
            item.setSelected(selectedPositions.contains(index));
            currentAdapter.selectItem(index, selectedPositions.contains(index));
            updateActionModeTitle();
        }
        else
        {
            CustomActions.EDIT_ITEM.perform(getActivity(), 10, item.getId());
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        // Registration is repeated for every new view, because the retained fragment gets a new
        // RecyclerView each time.
        registerForContextMenu(recyclerView);

        // A retained instance already has its adapters, so the new view is bound to them here.
        if (currentAdapter != null)
        {
            changeViewAdapter(Settings.getInstance().getItemsViewType());
        }
    }

    /**
     * Always returns true. Plain upload queues submissionsIds, while forced upload, delete, edit,
     * copy, save and export all work on selectedSubmissionIds.
     */
    protected boolean processActionModeSelectedItems(MenuItem item, List<Long> selectedSubmissionIds, List<Long> submissionsIds)
    {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_my_submissions_actions_delete)
        {
            ((MyDocumentsActivity) getActivity()).deleteItem(selectedSubmissionIds);
        }
        else if (itemId == R.id.menu_my_submissions_actions_upload)
        {
            // Mise en file d'attente des soumissions documents selon mode d'envoi choisi
            if (Settings.getInstance().isForceUploadEnabled())
            {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the dialog's view supplies the container.
                final View customDialogView = inflater.inflate(R.layout.upload_action_dialog, null);

                final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeAlertDialog)
                    .setView(customDialogView).create();

                Button uploadButton = (Button) customDialogView.findViewById(R.id.uploadButton);
                Button forceUploadButton = (Button) customDialogView.findViewById(R.id.forceUploadButton);

                uploadButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The plain choice queues submissionsIds exactly as passed, without
                        // filtering by status.
                        queueForUpload(submissionsIds);
                        dialog.dismiss();
                    }
                });
                forceUploadButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each selected id is reloaded. Only saved or sent documents are kept, and
                        // their sent relatives are marked before queueing. For example, with three
                        // selected and one uploading, two are queued.
                        final List<Long> forcedFamily = new ArrayList<>(selectedSubmissionIds.size());
                        final BaseDAO<Document> docDAO = DocumentDAO.getInstance();
                        for (final Long selectedSubmissionId : selectedSubmissionIds)
                        {
                            final Document selectedDocument = docDAO.findByPrimaryKey(selectedSubmissionId);
                            if (selectedDocument.isSaved() || selectedDocument.isSent())
                            {
                                forcedFamily.add(selectedDocument.getId());

                                markRelatedAsSaved(selectedDocument);
                            }
                        }
                        queueForUpload(forcedFamily);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
            else
            {
                // When the force setting is off, there is no dialog and submissionsIds are queued
                // at once.
                queueForUpload(submissionsIds);
            }
        }
        else if (itemId == R.id.edit)
        {
            DocumentHelper.edit(getActivity(), selectedSubmissionIds);
            // The list is refreshed after editing only when something was selected, and the custom
            // edit action runs only for exactly one id.
            if (!selectedSubmissionIds.isEmpty())
            {
                viewModel.refreshDocuments();
            }
            if (selectedSubmissionIds.size() == 1)
            {
                CustomActions.EDIT_ITEM.perform(getActivity(), 10, selectedSubmissionIds.get(0));
            }
        }
        else if (itemId == R.id.menu_copy_item)
        {
            DocumentHelper.duplicateSubmission(getActivity(), selectedSubmissionIds, DAConstants.UNKNOWN_ID);
        }
        else if (itemId == R.id.saveLocally)
        {
            // An empty selection skips both the save and the refresh.
            if (!selectedSubmissionIds.isEmpty())
            {
                DocumentHelper.saveLocally(getActivity(), selectedSubmissionIds);
                viewModel.refreshDocuments();
            }
        }
        else if (itemId == R.id.menu_my_submissions_actions_export_json)
        {
            if (!selectedSubmissionIds.isEmpty())
            {
                final Intent exportIntent = new Intent(getActivity(), JSONExportActivity.class);
                // The ids are passed to JSONExportActivity as a serializable list extra under this
                // key.
                exportIntent.putExtra("EXTRA_SELECTED_ID_LIST", (ArrayList) selectedSubmissionIds);
                getActivity().startActivity(exportIntent);
            }
        }

        return true;
    }

    /**
     * Scrolls to every document whose id matches. When nothing matches, the scroll position is
     * unchanged.
     */
    public void selectSubmission(Long submissionId)
    {
        for (Document doc : documents)
        {
            if (doc.getId().equals(submissionId))
            {
                int position = documents.indexOf(doc);
                recyclerView.scrollToPosition(position);
            }
        }
    }

    public void setActionMode(final boolean state)
    {
        // Ignored until the adapters exist, so an early call leaves actionModeActive unchanged.
        if(currentAdapter == null)
        {
            return;
        }

        // Starting creates a new action mode with this fragment as its callback's target. Stopping
        // clears selection and finishes the mode only if one was active.
        if (state)
        {
            actionMode = (getActivity()).startActionMode(new SelectionActionModeCallback(this));
        }
        else if(actionModeActive)
        {
            stopActionMode();
            if (actionMode != null)
            {
                actionMode.finish();
            }
        }
        // The flag is assigned last, so stopActionMode runs while actionModeActive is still true.
        this.actionModeActive = state;
    }

    /**
     * Clears positions and every Document's selected flag, then redraws all items so no highlight
     * remains.
     */
    protected void stopActionMode()
    {
        selectedPositions.clear();

        for (Document doc : documents)
        {
            doc.setSelected(false);
        }

        currentAdapter.notifyDataSetChanged();

        // We reset actionMode's title by the number of selected MyDocument in list (should be 0 at this point)
        updateActionModeTitle();
    }

}
