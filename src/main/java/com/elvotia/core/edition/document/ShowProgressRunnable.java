/*
 * Puts the document screen into its loading state by hiding the page and button containers and
 * showing the progress view; INVISIBLE keeps their layout space, so the layout does not shift.
 */
package com.elvotia.core.edition.document;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elvotia.core.R;

public final class ShowProgressRunnable implements Runnable {

    public final DocumentActivity activity;

    public ShowProgressRunnable(DocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppCompatActivity activity = this.activity;
        activity.findViewById(R.id.page_holder).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.buttons_holder).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.document_activity_progress).setVisibility(View.VISIBLE);
    }
}
