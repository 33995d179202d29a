package com.elvotia.core.common;

import android.content.DialogInterface;

import com.elvotia.core.data.model.Document;

/**
 * Each click starts a new UploadDocumentAsyncTask for the same document, since an AsyncTask runs only once.
 * The task takes no arguments.
 */
public final class UploadDocumentClickListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final Document document;


    public UploadDocumentClickListener(final BaseActivity activity, final Document document) {
        this.activity = activity;
        this.document = document;
    }


    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new UploadDocumentAsyncTask(activity, document).execute(new Void[0]);
    }
}
