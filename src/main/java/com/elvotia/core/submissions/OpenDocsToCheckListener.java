/*
 * Handles a dialog button by starting DocsToCheckActivity from the given MyDocumentsActivity, then
 * closing the dialog.
 */
package com.elvotia.core.submissions;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

public final class OpenDocsToCheckListener implements DialogInterface.OnClickListener {
    public final MyDocumentsActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MyDocumentsActivity myDocumentsActivity = this.activity;
        // A null activity throws a NullPointerException here, before any intent is built or the
        // dialog is closed.
        Objects.requireNonNull(myDocumentsActivity);
        myDocumentsActivity.startActivity(new Intent(myDocumentsActivity, DocsToCheckActivity.class));
        dialog.dismiss();
    }

    public OpenDocsToCheckListener(MyDocumentsActivity activity) {
        this.activity = activity;
    }
}
