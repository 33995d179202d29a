package com.elvotia.core.edition.document;

import android.content.DialogInterface;

/**
 * Runs the given job on any button click, then dismisses the dialog.
 */
public final class RunAndDismissListener implements DialogInterface.OnClickListener {

    /**
     * The method to run before dismissing the dialog
     */
    public final Runnable runnable;

    /**
     * Constructor
     *
     * @param runnable the method to run
     */
    public RunAndDismissListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs first; if it throws, dismiss is not reached and the dialog stays open.
        runnable.run();
        dialog.dismiss();
    }
}
