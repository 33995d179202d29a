package com.elvotia.core.common;

import android.content.DialogInterface;

/**
 * The array is wrapped as one varargs element, so DeleteDocumentsAsyncTask receives the whole array as
 * params[0].
 */
public final class StringArrayTaskClickListener implements DialogInterface.OnClickListener {
    public final BaseActivity activity;
    public final String[] values;

    public StringArrayTaskClickListener(final BaseActivity activity, final String[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new DeleteDocumentsAsyncTask(activity).execute(new String[][]{values});
    }
}
