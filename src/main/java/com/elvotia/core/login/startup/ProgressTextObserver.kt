/*
 * Shows the progress text emitted by the sync view model's LiveData in the fragment_sync_text view
 * inside the given layout.
 */
package com.elvotia.core.login.startup

import android.arch.lifecycle.Observer
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import com.elvotia.core.R

/**
 * Observer responsible to display informations on the progress UI
 */
internal class ProgressTextObserver(private val view: View) : Observer<SpannableStringBuilder> {

    override fun onChanged(text: SpannableStringBuilder?) {
        // The view is looked up on each change. A null text clears it, and a missing view is
        // skipped.
        view.findViewById<TextView>(R.id.fragment_sync_text)?.text = text
    }
}
