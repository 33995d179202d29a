/*
 * Shows a dialog telling the user the current document was altered, with one button that runs
 * onContinue and another that runs onUpdate through a confirming listener. It is wrapped in a
 * Runnable so the dialog can be built and shown whenever the caller chooses to run it.
 */
package com.elvotia.core.edition.document;

import android.support.v7.app.AlertDialog;

import com.elvotia.core.R;

public final class AlteredDocumentDialogRunnable implements Runnable {

    public final DocumentActivity activity;
    public final Runnable onContinue;
    public final Runnable onUpdate;

    public AlteredDocumentDialogRunnable(final DocumentActivity activity, final Runnable onContinue, final Runnable onUpdate) {
        this.activity = activity;
        this.onContinue = onContinue;
        this.onUpdate = onUpdate;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(activity, R.style.AppThemeAlertDialog)
                .setMessage(R.string.activity_document_altered_current_document)
                .setPositiveButton(R.string.activity_document_altered_current_document_continue, new RunAndDismissListener(onContinue))
                .setNegativeButton(R.string.activity_document_altered_current_document_update, new RunAndDismissConfirmListener(onUpdate))
                .setCancelable(false).create().show();
    }
}
