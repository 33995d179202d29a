/*
 * Opens a numeric input dialog for one integer preference when that preference is clicked,
 * prefilled with the stored value or defaultValue when none is stored. The OK button is handled by
 * NumberEditConfirmListener, which receives the input field, preference, title resource,
 * preferences and key. Cancel is handled by DismissDialogCodeListener.
 */
package com.elvotia.core.settings;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elvotia.core.R;

public final class IntegerPreferenceEditor implements Preference.OnPreferenceClickListener {

    public final SettingsActivity activity;

    public final SharedPreferences preferences;

    public final String key;

    public final int defaultValue;

    public final int titleId;

    public final int messageId;

    public IntegerPreferenceEditor(
            SettingsActivity activity, SharedPreferences preferences,
            String key, int defaultValue,
            int titleId, int messageId) {
        this.activity = activity;
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
        this.titleId = titleId;
        this.messageId = messageId;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeAlertDialog);
        String value = String.valueOf(preferences.getInt(key, defaultValue));
        // The title resource is formatted with the current value, so a title with a placeholder
        // shows 30 when the stored int is 30.
        builder.setTitle(activity.getString(titleId, value));
        builder.setMessage(messageId);

        final EditText input = new EditText(activity);
        // TYPE_CLASS_NUMBER without sign or decimal flags limits the keyboard to unsigned whole
        // numbers.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(value);
        input.setSingleLine();

        // Converts 20dp to pixels for the side margins; at a display density of 2.0 this gives 40
        // pixels.
        int dp20 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics()
        );
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.rightMargin = lp.leftMargin = dp20;
        // The EditText is wrapped in a FrameLayout so its side margins apply inside the dialog's
        // custom view.
        FrameLayout container = new FrameLayout(activity);
        input.setLayoutParams(lp);
        container.addView(input);

        builder.setPositiveButton(
                android.R.string.ok,
                new NumberEditConfirmListener(activity, input, preference, titleId, preferences, key));
        builder.setNegativeButton(android.R.string.cancel, DismissDialogCodeListener.INSTANCE);
        builder.setView(container);
        builder.show();
        // Returning true marks the click as handled.
        return true;
    }

}
