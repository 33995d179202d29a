package com.elvotia.core.edition.document;

import android.content.DialogInterface;

/**
 * The job runs on any button click, whatever the value of which, then the dialog is dismissed.
 */
public final class RunAndDismissConfirmListener implements DialogInterface.OnClickListener {

    /**
     * The method to run before dismissing the dialog
     */
    public final Runnable runnable;

    /**
     * Constructor
     *
     * @param runnable the method to run
     */
    public RunAndDismissConfirmListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Executes the job
        runnable.run();
        // Only reached when the job returns normally.
        dialog.dismiss();
    }
}
