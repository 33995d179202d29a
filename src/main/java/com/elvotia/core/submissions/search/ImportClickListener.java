package com.elvotia.core.submissions.search;

import android.content.DialogInterface;

import com.elvotia.air.api.models.DAASubmission;

/**
 * Dialog action that imports one submission; a new task is built per click because an AsyncTask
 * can run only once.
 */
public final class ImportClickListener implements DialogInterface.OnClickListener {
    public final SearchResultActivity activity;
    public final DAASubmission submission;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SearchResultActivity searchResultActivity = this.activity;
        DAASubmission dAASubmission = this.submission;

        new SubmissionImportTask(searchResultActivity, dAASubmission).execute(new Void[0]);
    }

    public ImportClickListener(SearchResultActivity searchResultActivity, DAASubmission dAASubmission) {
        this.activity = searchResultActivity;
        this.submission = dAASubmission;
    }
}
