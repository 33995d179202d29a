/*
 * Shows a short warning snackbar telling the user the requested action is not implemented; the
 * parameters array is ignored.
 */
package com.elvotia.core.customisation;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;

import com.elvotia.core.R;

import de.mateware.snacky.Snacky;

public final class NotImplementedAction implements IAction {
    public static final NotImplementedAction instance = new NotImplementedAction();

    private NotImplementedAction() {
    }

    @Override
    public void perform(Context context, Object[] parameters) {
        // Snacky is given an activity to show the snackbar in, so for any other context the call
        // does nothing at all.
        if (context instanceof Activity) {
            Snacky.builder()
                    .setDuration(Snackbar.LENGTH_SHORT)
                    .setActivity((Activity) context)
                    .setText(R.string.action_not_implemented)
                    .warning()
                    .show();
        }
    }
}
