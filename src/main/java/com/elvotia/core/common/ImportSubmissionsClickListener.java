package com.elvotia.core.common;

import android.content.DialogInterface;

/**
 * The array is wrapped as a single varargs element, so ImportSubmissionsAsyncTask receives the whole list as
 * params[0] and not spread out.
 */
public final class ImportSubmissionsClickListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final String[] uuids;


    public ImportSubmissionsClickListener(final BaseActivity activity, final String[] uuids) {
        this.activity = activity;
        this.uuids = uuids;
    }


    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new ImportSubmissionsAsyncTask(activity).execute(new String[][]{uuids});
    }
}
