package com.elvotia.core.common;

import android.content.DialogInterface;

/**
 * The array is wrapped as one varargs element, so DeleteDocumentsAsyncTask receives the whole array as
 * params[0].
 */
public final class DeleteDocumentsClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final String[] uuids;

    public DeleteDocumentsClickListener(final BaseActivity activity, final String[] uuids) {
        this.activity = activity;
        this.uuids = uuids;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new DeleteDocumentsAsyncTask(activity).execute(new String[][]{uuids});
    }
}
