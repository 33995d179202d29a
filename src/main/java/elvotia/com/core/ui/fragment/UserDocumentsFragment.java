/*
 * Backs one tab of a document list and turns the user's menu choices into document operations. It
 * handles a per-row context menu and a multi-select action mode, and both send their choices to
 * upload, delete, copy, edit, save-locally or export handlers. Uploading writes the UPLOADING
 * status ordinal through DocumentDAO and then asks PictBaseApplication to upload, while a forced
 * upload first sets related sent documents back to SAVED. The hosting activity must implement
 * OnActivityListener, which is cast in onAttach and called in onActivityCreated, and delete
 * actions also require it to be a DocumentsActivity.
 */
package elvotia.com.core.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.action.ActivityActions;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.BaseActivity;
import elvotia.com.core.ui.DocumentsActivity;
import elvotia.com.core.ui.ExportActivity;
import elvotia.com.core.util.DocumentHelper;
import elvotia.com.core.util.PictbaseDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserDocumentsFragment extends AbstractDocumentsFragment {

    /**
     * Set from the host context in onAttach and called once the host activity has been created.
     */
    private OnActivityListener activityListener;

    /**
     * The host must implement this, since onAttach casts the context to it without checking and a
     * non-implementing host throws ClassCastException.
     */
    public interface OnActivityListener {
        void onActivityLoaded();
    }

    /**
     * Named tab categories; the fragment itself identifies its tab only through the integer
     * "index" argument.
     */
    public static enum DocumentsTabEnum {
        SEARCH_RESULT, SAVED_FROM_SERVER, ALL_DOCUMENTS, SAVED_DOCUMENTS, DRAFT_DOCUMENTS,
        UPLOADING_DOCUMENTS, SENT_DOCUMENTS;
    }

    public UserDocumentsFragment() {
        super();
    }

    /**
     * Creates a new fragment.
     *
     * @param position The position of the tab this fragment will be in charge
     *                 of.
     * @return An instance of this fragment.
     */
    public static UserDocumentsFragment newInstance(final int position) {
        final UserDocumentsFragment fragment = new UserDocumentsFragment();
        final Bundle args = new Bundle();
        // Read back by initControls, where -1 is the marker for a missing value.
        args.putInt("index", position);
        fragment.setArguments(args);
        // A retained instance outlives its activity, so onAttach must run again on the new host to
        // replace activityListener.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    protected void initControls(final Bundle savedInstanceState) {
        super.initControls(savedInstanceState);

        final Bundle args = getArguments();
        // Fails fast when the arguments bundle is missing or lacks "index"; an explicitly passed
        // position of -1 is rejected the same way.
        if (args == null) {
            throw new RuntimeException("DocumentsFragment opened without any argument passed");
        }

        final int tabIndex = args.getInt("index", -1);
        if (tabIndex == -1) {
            throw new RuntimeException("DocumentsFragment opened without any argument passed");
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu must be inflated before the findItem lookups below, which rely on ids from
        // documents_context_menu.
        getActivity().getMenuInflater().inflate(R.menu.documents_context_menu, menu);
        // The cast assumes the menu was registered on an AdapterView, so info.position indexes
        // currentAdapter.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Document document = (Document) currentAdapter.getItem(info.position);

        final MenuItem syncItem = menu.findItem(R.id.menu_upload_item);
        // A normal upload is offered only for saved documents, matching the isSaved check in
        // uploadDocument.
        syncItem.setEnabled(document.isSaved());

        final MenuItem forceItem = menu.findItem(R.id.menu_force_upload);
        // A forced upload also accepts sent documents; when the setting is off, the item is
        // hidden, not just disabled.
        if (Settings.getInstance().isForceUploadEnabled()) {
            forceItem.setEnabled(document.isSaved() || document.isSent());
            forceItem.setVisible(true);
        } else {
            forceItem.setVisible(false);
        }

        // Delete goes through DocumentsActivity.deleteItem, and onContextItemSelected casts the
        // host to that type, so the item is hidden under any other host.
        if (!(getActivity() instanceof DocumentsActivity)) {
            MenuItem deleteItem = menu.findItem(R.id.menu_delete_item);
            deleteItem.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        // Android delivers context item selections to every fragment, so only the visible tab
        // acts, and the others return false to let dispatch continue.
        if (getUserVisibleHint()) {
            result = true;
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Document document = (Document) currentAdapter.getItem(info.position);

            final int id = item.getItemId();
            if (id == R.id.menu_force_upload) {
                this.uploadDocument(document, true);
                Toast.makeText(getActivity(), "force", Toast.LENGTH_LONG).show();

            } else if (id == R.id.menu_upload_item) {
                this.uploadDocument(document, false);

            } else if (id == R.id.menu_delete_item) {
                final DocumentsActivity activity = (DocumentsActivity) getActivity();
                // A single-element list lets the list-based delete, copy and edit helpers handle
                // one document.
                final List<Long> ids = Collections.singletonList(document.getId());
                activity.deleteItem(ids);

            } else if (id == R.id.menu_copy_item) {
                final List<Long> ids = Collections.singletonList(document.getId());
                DocumentHelper.duplicateSubmission(getActivity(), ids, false);

            } else if (id == R.id.actionMode) {
                setActionMode(true);

            } else if (id == R.id.edit) {
                final List<Long> ids = Collections.singletonList(document.getId());
                DocumentHelper.edit(getActivity(), ids);
                // The document is marked through DocumentHelper.edit first, and then the edit
                // screen is opened for it.
                ActivityActions.EDIT_ITEM.perform(getActivity(), 10, document.getId());

            }
        }
        return result;
    }

    /**
     * Sets one document to UPLOADING and starts the upload. Without force this happens only if
     * isSaved; with force the status is set whatever it was. A null document does nothing. For
     * example, a sent document with force false skips the try block and shows the no-documents
     * message.
     */
    private void uploadDocument(final Document document, final boolean force) {
        if (document != null) {
            boolean uploadInitiatedSuccessfully = false;

            if (force || document.isSaved()) {
                try {
                    if (force) {
                        // If resetting the related documents throws, the status update below is
                        // skipped and the catch block alerts instead.
                        markRelatedAsSaved(document);
                    }

                    // Status is stored as the enum ordinal in text form, so reordering
                    // DocumentStatusEnum would change what stored values mean.
                    DocumentDAO.getInstance().updateWithId(
                            "status",
                            String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()),
                            document.getId(),
                            false);


                    // Set only after the DAO update returned without throwing.
                    uploadInitiatedSuccessfully = true;
                    ((BaseActivity) getActivity()).inform(getActivity().getResources().getQuantityText(R.plurals.uploading_documents, 1).toString());

                } catch (DAOException e) {
                    Log.e("UserDocumentsFragment", "Failed to save the document", e);
                    ((BaseActivity) getActivity()).alert(String.format(getString(R.string.document_save_error), e.toString()));
                }

            }

            // Unsaved documents on the normal path, and DAO failures, both end in the else branch.
            if (uploadInitiatedSuccessfully) {
                // if we managed to initiate upload, let's start uploading now.
                PictBaseApplication.getInstance().uploadDocuments();
                ((BaseActivity) getActivity()).inform(getActivity().getResources().getQuantityText(R.plurals.uploading_documents, 1).toString());
            } else {
                ((BaseActivity) getActivity()).inform(getActivity().getString(R.string.no_documents_upload));
            }

        }
    }

    /**
     * Sets every sent document in the same detail group as the given one back to SAVED, leaving
     * the given document out by comparing ids. collectDetails fills the lists passed in, and all
     * matches go to a single updateWithIds call.
     */
    private void markRelatedAsSaved(final Document document) throws DAOException {
        if (document != null) {

            final List<Long> toUpdate = new ArrayList<>();
            final List<Document> documents = new ArrayList<>();
            final List<DocumentRelation> relations = new ArrayList<>();
            DocumentDAO.getInstance().collectDetails(document, documents, relations);

            for (final Document relatedDocument : documents) {
                if (relatedDocument.getId() != document.getId()
                        && relatedDocument.isSent()) {
                    toUpdate.add(relatedDocument.getId());
                }
            }

            // Skips the DAO call when no related document was sent.
            if (!toUpdate.isEmpty()) {
                DocumentDAO.getInstance().updateWithIds(
                        "status",
                        String.valueOf(Document.DocumentStatusEnum.SAVED.ordinal()),
                        toUpdate);
            }
        }
    }

    @Override
    protected int getActionModeMenuLayout() {
        return R.menu.documents_action_menu;
    }

    @Override
    protected boolean processActionModeSelectedItems(final MenuItem item, final List<Long> selectedDocumentIds, final List<Long> selectedSavedDocumentIds) {
        final int id = item.getItemId();

        boolean result = true;

        if (id == R.id.delete) {
            final DocumentsActivity activity = (DocumentsActivity) getActivity();
            activity.deleteItem(selectedDocumentIds);

        } else if (id == R.id.upload) {

            // With force upload enabled, a dialog offers a normal or a forced upload; otherwise
            // the saved selection is uploaded at once.
            if (Settings.getInstance().isForceUploadEnabled()) {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the AlertDialog supplies the container through
                // setView.
                final View dialoglayout = inflater.inflate(R.layout.upload_action_dialog, null);
                final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeAlertDialog).setView(dialoglayout).create();

                ((Button) dialoglayout.findViewById(R.id.uploadButton)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        uploadDocuments(selectedSavedDocumentIds);
                        dialog.dismiss();
                    }
                });
                ((Button) dialoglayout.findViewById(R.id.forceUploadButton)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Reloads each selected document and keeps only the saved or sent ones; a
                        // lookup or reset failure is logged to Crashlytics and the loop goes on.
                        // For example, with three selected, one a draft and one whose lookup
                        // fails, one id is uploaded.
                        final List<Long> documentsToUpload = new ArrayList<Long>(selectedDocumentIds.size());
                        final DocumentDAO documentDAO = DocumentDAO.getInstance();
                        for (final long id : selectedDocumentIds) {
                            Document document = null;
                            try {
                                document = documentDAO.findByPrimaryKey(id);
                                if ((document.isSaved() || document.isSent())) {
                                    documentsToUpload.add(document.getId());
                                    // This runs before uploadDocuments opens its transaction, so
                                    // these changes stay even if that transaction rolls back.
                                    markRelatedAsSaved(document);
                                }
                            } catch (DAOException e) {
                                Crashlytics.logException(e);
                            }
                        }
                        uploadDocuments(documentsToUpload);
                        dialog.dismiss();
                    }
                });

                dialog.show();

            } else {
                uploadDocuments(selectedSavedDocumentIds);
            }

        } else if (id == R.id.edit) {

            // All fragments are refreshed when anything was selected, but the edit screen opens
            // only for exactly one document.
            DocumentHelper.edit(getActivity(), selectedDocumentIds);

            if (!selectedDocumentIds.isEmpty()) {
                final DocumentsActivity activity = (DocumentsActivity) getActivity();
                activity.refreshEveryFragments();
            }

            if (selectedDocumentIds.size() == 1) {
                ActivityActions.EDIT_ITEM.perform(getActivity(), 10, selectedDocumentIds.get(0));
            }


        } else if (id == R.id.menu_copy_item) {
            DocumentHelper.duplicateSubmission(getActivity(), selectedDocumentIds, false);

        } else if (id == R.id.saveLocally) {
            if (!selectedDocumentIds.isEmpty()) {
                DocumentHelper.saveLocally(getActivity(), selectedDocumentIds);
                final DocumentsActivity activity = (DocumentsActivity) getActivity();
                activity.refreshEveryFragments();
            }
        } else if (id == R.id.exportJson) {
            if (!selectedDocumentIds.isEmpty()) {
                // Intent extras need a primitive array, so each Long is unboxed into long[].
                long[] idsArray = new long[selectedDocumentIds.size()];
                for (int i = 0; i < selectedDocumentIds.size(); i++) {
                    idsArray[i] = selectedDocumentIds.get(i);
                }

                Intent exportIntent = new Intent(getActivity(), ExportActivity.class);
                exportIntent.putExtra("ids", idsArray);
                getActivity().startActivity(exportIntent);
            }
        } else {
            return super.processActionModeSelectedItems(item, selectedDocumentIds, selectedSavedDocumentIds);
        }

        return result;
    }

    /**
     * Sets each listed document to UPLOADING inside one database transaction. A failing update
     * shows an alert and sets abort, but the loop still tries the remaining ids, so each failure
     * alerts separately. A null or empty list gives a count of zero and the no-documents message.
     * For example, two ids that both update commit and announce two uploads.
     */
    private void uploadDocuments(final List<Long> selectedSavedDocumentIds) {
        int numberOfUploads = 0;
        if (selectedSavedDocumentIds != null) {
            numberOfUploads = selectedSavedDocumentIds.size();
            boolean abort = false;

            // Begun before the try so that the finally block ends only a transaction that was
            // actually opened.
            PictbaseDB.getInstance().beginTransaction();
            try {

                for (final long selectedDocumentId : selectedSavedDocumentIds) {
                    try {

                        DocumentDAO.getInstance().updateWithId(
                                "status",
                                String.valueOf(Document.DocumentStatusEnum.UPLOADING.ordinal()),
                                selectedDocumentId,
                                false);

                    } catch (DAOException e) {
                        Log.e("UserDocumentsFragment", "Failed to save the document", e);
                        ((BaseActivity) getActivity()).alert(String.format(getString(R.string.document_save_error), e.toString()));
                        abort = true;
                    }
                }

                if (!abort) {
                    //success (else rollback)
                    PictbaseDB.getInstance().transactionSuccessfull();
                } else {
                    // Rolled back: the error alert stays, and nothing is queued or announced.
                    return;
                }
            } finally {
                // Runs on the early return too; without transactionSuccessfull it rolls back every
                // status change.
                PictbaseDB.getInstance().endTransaction();
            }

        }
        // The count is the list size, which is correct here because any failed update has already
        // returned.
        if (numberOfUploads == 0) {
            ((BaseActivity) getActivity()).inform(getString(R.string.no_documents_upload));
        } else {
            PictBaseApplication.getInstance().uploadDocuments();
            ((BaseActivity) getActivity()).inform(getActivity().getResources().getQuantityString(R.plurals.uploading_documents, numberOfUploads, numberOfUploads).toString());
        }
    }

    @Override
    protected void onItemClicked(final long documentId) {
        // A plain tap on a row opens the edit screen for that document.
        ActivityActions.EDIT_ITEM.perform(getActivity(), 10, documentId);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.activityListener = (OnActivityListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activityListener != null) {
            activityListener.onActivityLoaded();
        }
    }

    /**
     * The adapter marks the item and returns its position, which the list view then scrolls to.
     */
    public void selectSubmission(final Long docId) {
        final int position = currentAdapter.selectItem(docId);
        absListView.smoothScrollToPosition(position);
    }

}
