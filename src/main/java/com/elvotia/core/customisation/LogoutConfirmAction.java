/*
 * Asks the user to confirm logout in a themed alert dialog and ignores the parameters array. Yes
 * hands the same context to LogoutClickListener, which does the logout. No only closes the dialog
 * through the shared DismissDialogListener instance.
 */
package com.elvotia.core.customisation;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.elvotia.core.R;

public final class LogoutConfirmAction implements IAction {
    public static final LogoutConfirmAction instance = new LogoutConfirmAction();

    private LogoutConfirmAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        new AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
                .setTitle(R.string.logout)
                .setMessage(R.string.confirmation_logout)
                .setPositiveButton(android.R.string.yes, new LogoutClickListener(context))
                .setNegativeButton(android.R.string.no, DismissDialogListener.instance)
                .create().show();
    }
}
