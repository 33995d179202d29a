/*
 * Holds a TextView and styled text taken at construction and applies that text only when run, so
 * the update can be handed to whatever runs it later.
 */
package com.elvotia.core.submissions;

import android.text.Spanned;
import android.widget.TextView;

public final class SetTextRunnable implements Runnable {
    public final TextView textView;
    public final Spanned text;

    @Override
    public void run() {
        this.textView.setText(this.text);
    }

    public SetTextRunnable(TextView textView, Spanned text) {
        this.textView = textView;
        this.text = text;
    }
}
