/*
 * Entry screen that either forwards an existing session or offers the login/demo choice. On
 * creation it loads the secured local users into the shared login state. If the stored connected
 * user equals UNKNOWN_ID, it moves to the multi-user picker when users exist or stays on this
 * screen when there are none. Otherwise it starts DCHomeActivity, finishes this activity and tags
 * analytics with that user's email. The two buttons are wired to ActionClickListener kinds 0 and
 * 1.
 */
package com.elvotia.core.login.startup

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.fragment.findNavController

import com.elvotia.core.R
import com.elvotia.core.common.DAConstants
import com.elvotia.core.customisation.DCHomeActivity
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.services.DCAnalyticsManager
import com.elvotia.core.settings.Settings

import timber.log.Timber

class DCLoginOrDemoFragment : Fragment() {

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_or_demo, container, false)
    }

    override
    fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val users = LocalUserDAO.getInstance().securedUsers
        // Stored on the shared state before any navigation, so the list is already set when the
        // multi-user screen opens.
        getLoginStateVM().users = users

        // if we are already logged in, go straight to the home screen
        val connectedUser = Settings.getInstance().connectedUser as Long?
        if (DAConstants.UNKNOWN_ID != null && connectedUser == DAConstants.UNKNOWN_ID) {
            if (users.size != 0) {
                // With UNKNOWN_ID connected and at least one secured user, the user picks one of
                // the stored accounts instead of logging in afresh.
                findNavController().navigate(R.id.DCMultiUsersFragment) // go to multi users fragment to let user choose between the stored ones
            } else {
                Timber.i("Stay on DCLoginOrDemoFragment")
            }
        } else {
            startActivity(Intent(requireActivity(), DCHomeActivity::class.java))
            requireActivity().finish()
            // Falls back to an empty string when no secured user has the connected id.
            DCAnalyticsManager.setUser(users.firstOrNull { u -> u.id == Settings.getInstance().connectedUser }?.email ?: "")
        }

        //region login
        view?.findViewById<AppCompatButton>(R.id.fragment_login_or_demo_login_btn)?.setOnClickListener(ActionClickListener(0, this))
        //endregion

        //region demo
        view?.findViewById<AppCompatButton>(R.id.fragment_login_or_demo_demo_btn)?.setOnClickListener(ActionClickListener(1, this))
        //endregion
    }

    override
    fun onDestroyView() {
        super.onDestroyView()
    }
}
