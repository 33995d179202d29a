/*
 * Stateless dialog button handler that only dismisses its dialog; the single shared instance is
 * reused through dismissListener.
 */
package com.elvotia.core.edition.fields.image;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener dismissListener = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private DismissClickListener() {
    }
}
