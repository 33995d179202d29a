/*
 * Suspending step that fills the vertical picker's list with a new DAAVerticalArrayAdapter over
 * the given verticals.
 */
package com.elvotia.core.login.startup

import android.widget.ListView
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.core.R
import kotlinx.coroutines.CoroutineScope

// scope: the coroutine scope this block runs in
internal class SetVerticalAdapter(scope: CoroutineScope,
                                   private val fragment: DCVerticalPickerFragment,
                                   private val verticals: List<DAAVertical>) {
    suspend operator fun invoke() {
        // With no view nothing runs, not even requireContext; otherwise requireContext throws if
        // the fragment is detached.
        fragment.view?.findViewById<ListView?>(R.id.fragment_vertical_picker_verticals)?.adapter = fragment.DAAVerticalArrayAdapter(fragment.requireContext(), verticals)
    }
}
