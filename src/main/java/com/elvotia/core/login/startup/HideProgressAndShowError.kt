/*
 * Suspending step that hides the sync progress bar, then reports the error through the fragment.
 */
package com.elvotia.core.login.startup

import android.view.View
import android.widget.ProgressBar
import com.elvotia.core.R
import kotlinx.coroutines.CoroutineScope

// scope: the coroutine scope this block runs in
internal class HideProgressAndShowError(scope: CoroutineScope, private val fragment: DCSyncFragment, private val error: Throwable) {
    suspend operator fun invoke() {
        // With no view the hide is skipped, yet showError still runs.
        fragment.view?.findViewById<ProgressBar?>(R.id.fragment_sync_progressbar)?.visibility = View.INVISIBLE
        fragment.showError(error)
    }
}
