package com.elvotia.core.common;

import android.content.DialogInterface;

/**
 * Each click starts a new DeleteSingleDocumentAsyncTask, since an AsyncTask runs only once. text is its only
 * argument.
 */
public final class StringTaskClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final String text;

    public StringTaskClickListener(final BaseActivity activity, final String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new DeleteSingleDocumentAsyncTask(activity).execute(new String[]{text});
    }
}
