/*
 * Opens a stored document in DocumentActivity in read-only mode, after checking that both the
 * document and its structure version exist. If either lookup fails, it logs a warning and shows an
 * error dialog with a single OK button instead of opening anything. The activity is started for a
 * result, so context must be an Activity.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.elvotia.core.R;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.dao.StructureDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.edition.document.DocumentActivity;

import timber.log.Timber;

public final class OpenReadOnlyDocumentAction implements IAction {
    public static final OpenReadOnlyDocumentAction instance = new OpenReadOnlyDocumentAction();

    private OpenReadOnlyDocumentAction() {
    }

    /**
     * Opens a readonly document
     */
    @Override
    public void perform(Context context, Object[] parameters) {
        // Parameters: index 0 the request code, 1 the document id, and an optional index 2 Boolean
        // that marks a launch from search and defaults to false.
        int requestCode = (int) parameters[0];
        Long doc_id = (Long) parameters[1];
        Boolean isFromSearch = false;

        if (parameters.length >= 3) {
            isFromSearch = (Boolean) parameters[2];
        }

        Document document;

        if ((document = DocumentDAO.getInstance().findByPrimaryKey(doc_id)) == null) {
            String msg = context.getString(R.string.document_not_found_msg);

            Timber.w(msg);

            new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setNeutralButton(android.R.string.ok, null).show();
        } else {
            Long structureId = document.getStructureId();
            int structureVersion = document.getStructureVersion();

            // A document whose structure version is not stored locally is refused through the same
            // dialog path, with its own message.
            if (StructureDAO.getInstance().findByIdAndVersion(structureId, structureVersion) == null) {
                String msg = context.getString(R.string.document_no_structure_msg);

                Timber.w(msg);

                new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                        .setTitle(R.string.error)
                        .setMessage(msg)
                        .setNeutralButton(android.R.string.ok, null).show();
            } else {
                Intent intent = new Intent(context, DocumentActivity.class);
                intent.putExtra("doc_id", document.getId());
                intent.putExtra("IS_READ_ONLY", true);
                // IS_READ_ONLY is always true here, while from_search carries the third parameter,
                // or false when it was absent.
                intent.putExtra("from_search", isFromSearch);
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        }
    }
}
