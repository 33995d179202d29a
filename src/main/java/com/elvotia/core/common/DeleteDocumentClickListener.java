package com.elvotia.core.common;

import android.content.DialogInterface;

/**
 * Each click starts a new DeleteSingleDocumentAsyncTask, since an AsyncTask runs only once. uuid is its only
 * argument.
 */
public final class DeleteDocumentClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final String uuid;

    public DeleteDocumentClickListener(final BaseActivity activity, final String uuid) {
        this.activity = activity;
        this.uuid = uuid;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new DeleteSingleDocumentAsyncTask(activity).execute(new String[]{uuid});
    }
}
