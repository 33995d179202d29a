/*
 * Click handler that opens the file whose path is stored as the clicked view's tag, passing that
 * path to DCDownloadManager with the listener's context.
 */
package com.elvotia.core.edition.fields.file;

import android.content.Context;
import android.view.View;

import com.elvotia.core.services.DCDownloadManager;

public final class OpenFileClickListener implements View.OnClickListener {

    public final Context context;

    public OpenFileClickListener(final Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void onClick(final View v) {
        // FileAdapter sets the path as the icon's tag and attaches this listener to that icon.
        DCDownloadManager.INSTANCE.openFileWithDataAndType(context, v.getTag().toString());
    }
}
