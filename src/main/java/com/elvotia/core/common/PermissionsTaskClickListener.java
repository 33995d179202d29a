package com.elvotia.core.common;

import android.content.DialogInterface;

/**
 * The array is wrapped as a single varargs element, so ImportSubmissionsAsyncTask receives the whole list as
 * params[0] and not spread out.
 */
public final class PermissionsTaskClickListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final String[] permissions;


    public PermissionsTaskClickListener(final BaseActivity activity, final String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }


    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new ImportSubmissionsAsyncTask(activity).execute(new String[][]{permissions});
    }
}
