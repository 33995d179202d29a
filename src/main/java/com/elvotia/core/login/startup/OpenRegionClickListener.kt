/*
 * Click handler that forwards to the hosting DCLoginActivity's onClickRegion; the cast throws
 * under any other activity type.
 */
package com.elvotia.core.login.startup

import android.view.View
import com.elvotia.core.login.DCLoginActivity

internal class OpenRegionClickListener(private val fragment: DCLoginFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        (fragment.requireActivity() as DCLoginActivity).onClickRegion()
    }
}
