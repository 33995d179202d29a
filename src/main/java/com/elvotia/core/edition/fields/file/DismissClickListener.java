/*
 * Stateless dialog button listener that only dismisses the dialog, shared through the single
 * INSTANCE because the constructor is private.
 */
package com.elvotia.core.edition.fields.file;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private DismissClickListener() {
    }
}
