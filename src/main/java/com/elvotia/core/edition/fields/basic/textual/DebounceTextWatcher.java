/*
 * Debounces markdown rendering: each text change cancels the pending render task and schedules it
 * again 500 ms later, so rendering runs only after typing pauses.
 */
package com.elvotia.core.edition.fields.basic.textual;

import android.text.Editable;
import android.text.TextWatcher;

class DebounceTextWatcher implements TextWatcher {

    final MarkdownEditorActivity activity;

    DebounceTextWatcher(MarkdownEditorActivity activity) {
        this.activity = activity;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Without this removal, every keystroke would queue its own render. For example, three
        // characters typed 100 ms apart would give one render, 500 ms after the last one.
        activity.handler.removeCallbacks(activity.renderTask);
        activity.handler.postDelayed(activity.renderTask, 500);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
