/*
 * Observer that puts a count into the title of MyDocumentsActivity, appended in parentheses to the
 * screen title string, so a count of 3 gives the screen title followed by " (3)".
 */
package com.elvotia.core.submissions;

import android.arch.lifecycle.Observer;

import com.elvotia.core.R;

import java.util.Objects;

import timber.log.Timber;

public final class SubmissionCountObserver implements Observer {
    public final MyDocumentsActivity activity;

    public SubmissionCountObserver(MyDocumentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object value) {
        MyDocumentsActivity myDocumentsActivity = this.activity;
        // Unboxing happens outside the try block, so a null or non-Integer value throws here
        // instead of being logged.
        int count = (Integer)value;
        Objects.requireNonNull(myDocumentsActivity);
        // An IllegalStateException from getString or setTitle is logged as a warning, and the
        // title stays as it was.
        try {
            myDocumentsActivity.setTitle(myDocumentsActivity.getString(R.string.documents_screen_title) + " (" + count + ")");
        } catch (IllegalStateException e) {
            Timber.w(e, "IllegalStateException while MyDocumentsActivity:setSubmissionCount", new Object[0]);
        }
    }
}
