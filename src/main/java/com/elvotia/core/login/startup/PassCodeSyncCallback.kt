/*
 * Routes after a pass code sync: the first sync goes to the sync screen, and later ones open the
 * home activity.
 */
package com.elvotia.core.login.startup

import android.content.Intent
import com.elvotia.core.R
import com.elvotia.core.customisation.DCHomeActivity

internal class PassCodeSyncCallback(private val fragment: DCPassCodePickerFragment) : (Boolean) -> Unit {
    override fun invoke(isFirstSync: Boolean) {
        if (isFirstSync) {
            fragment.navigateTo(R.id.DCSyncFragment)
        } else {
            // Does nothing when detached; finishing removes this activity from the back stack.
            val activity = fragment.activity ?: return
            val intent = Intent(activity, DCHomeActivity::class.java)
            fragment.startActivity(intent)

            activity.finish()
        }
    }
}
