/*
 * Hides the soft keyboard for an activity or a single view, and does nothing when given a null
 * context, activity or view.
 */
package com.elvotia.core.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

    public static void hideKeyboard(final Activity activity) {
        if (activity != null) {
            // The hidden state keeps the keyboard from reopening when the window next gets focus.
            // If nothing has focus, getCurrentFocus returns null and only this mode change takes
            // effect.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            hideKeyboardForView(activity, activity.getCurrentFocus());
        }
    }

    public static void hideKeyboardForView(final Context context, final View view) {
        if (context != null && view != null) {
            final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
