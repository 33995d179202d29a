/*
 * Starts a new SubmissionImportTask for its submission on every dialog click, ignoring which
 * button was pressed, so repeated clicks each start another import.
 */
package com.elvotia.core.submissions.search;

import android.content.DialogInterface;

import com.elvotia.air.api.models.DAASubmission;

public final class ImportClickListener implements DialogInterface.OnClickListener {
    public final SearchResultActivity activity;
    public final DAASubmission submission;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new SubmissionImportTask(this.activity, this.submission).execute(new Void[0]);
    }

    public ImportClickListener(SearchResultActivity activity, DAASubmission submission) {
        this.activity = activity;
        this.submission = submission;
    }
}
