package com.elvotia.core.submissions;

import android.text.Spanned;
import android.widget.TextView;

/**
 * TextView.setText must run on the thread that owns the view, so this must only run on that
 * thread.
 */
public final class SetTextRunnable implements Runnable {
    public final TextView textView;
    public final Spanned text;

    @Override
    public void run() {
        TextView textView = this.textView;
        Spanned spanned = this.text;
        textView.setText(spanned);
    }

    public SetTextRunnable(TextView textView, Spanned text) {
        this.textView = textView;
        this.text = text;
    }
}
