/*
 * Dispatches the login-or-demo screen's button clicks by an integer kind; both kinds cast owner to
 * DCLoginOrDemoFragment, and any other kind throws.
 */
package com.elvotia.core.login.startup

import android.view.View

import androidx.navigation.fragment.findNavController

import com.elvotia.air.api.ElvotiaApi
import com.elvotia.core.R
import com.elvotia.core.login.DCLoginActivity
import com.elvotia.core.login.onClickGotoDemoWithPermissionCheck
import com.elvotia.core.settings.Settings

class ActionClickListener(val kind: Int, val owner: Any) : View.OnClickListener {

    override
    fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // The API is cleaned and demo mode cleared before navigating, so the login screen
                // is reached with demo mode off.
                ElvotiaApi.clean()
                Settings.setIsDemoMode(false)
                (owner as DCLoginOrDemoFragment).findNavController().navigate(R.id.DCLoginFragment)
            }
            // Kind 1 assumes the fragment's host activity is a DCLoginActivity and hands the demo
            // entry to its permission-checked handler.
            1 -> (owner as DCLoginOrDemoFragment).requireActivity().let { activity -> (activity as DCLoginActivity).onClickGotoDemoWithPermissionCheck() }
            else -> throw NullPointerException()
        }
    }
}
