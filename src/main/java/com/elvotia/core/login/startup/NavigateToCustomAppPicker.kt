/*
 * Suspending step that navigates from the sync fragment to the custom app picker destination,
 * using the shared navOptions and no arguments.
 */
package com.elvotia.core.login.startup

import androidx.navigation.fragment.findNavController
import com.elvotia.core.R
import com.elvotia.core.login.navOptions
import kotlinx.coroutines.CoroutineScope

// scope: the coroutine scope this block runs in
internal class NavigateToCustomAppPicker(scope: CoroutineScope, private val fragment: DCSyncFragment) {
    suspend operator fun invoke() {
        fragment.findNavController().navigate(R.id.DCCustomAppPickerFragment, null, navOptions)
    }
}
