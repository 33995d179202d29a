/*
 * Runs the sync of the user data. When the view is created, the fragment gets a SyncViewModel,
 * binds its progress text to the layout and starts a sync with the login state's pass code and
 * three callbacks: success, error and app choice. While the fragment is resumed, a local broadcast
 * receiver passes the extras of sync progress events to the view model. Pausing unregisters that
 * receiver and stores the current time as the last sync date. The password dialog's OK button
 * saves the typed password and calls startSync again, while its Cancel button hands the original
 * error to showError.
 */
package com.elvotia.core.login.startup

import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAAOAuthErrorValue
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.core.R
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.customisation.DCHomeActivity
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.localuser.LocalUser
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.login.getLoginStateVM
import com.elvotia.core.settings.Settings
import com.elvotia.core.sync.SyncViewModel
import de.mateware.snacky.Snacky
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Fragment used to sync the user data
 *
 *
 */
class DCSyncFragment : Fragment() {

    /**
     * The sync view model
     */
    internal lateinit var viewModel: SyncViewModel

    /**
     * Broadcast receiver used to receive the sync progress events
     */
    private val progressReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // A null intent or an intent without extras becomes Bundle.EMPTY, so the view model
            // always gets a non-null bundle. The receiver is only registered after onViewCreated
            // has set the lateinit viewModel.
            val extras = intent?.extras ?: Bundle.EMPTY
            viewModel.onReceivedProgress(extras)
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_sync, container, false)

    override fun onPause() {

        // The last sync date is written on every pause, whether or not the sync has finished.
        super.onPause()

        // Save last sync time
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).edit()
                .putLong("PREF_LAST_SYNC_DATE", Date().time)
                .apply()

        // This pairs with the registration in onResume, so progress events reach the view model
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver)
    }

    override fun onResume() {

        super.onResume()

        // Listen to sync progress events through broadcast
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressReceiver, IntentFilter("INTENT_FILTER_SYNC_PROGRESS"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Create the view model
        viewModel = ViewModelProviders.of(this).get(SyncViewModel::class.java)
        // Observing with viewLifecycleOwner ties the observer to this view's lifetime, which
        // matters because the observer writes into this view.
        viewModel.progressText.observe(viewLifecycleOwner, ProgressTextObserver(view))

        // Start the sync process
        startSync()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Starts the sync process
     */
    fun startSync() {

        // The safe call means nothing is shown when the fragment currently has no view.
        view?.findViewById<ProgressBar>(R.id.fragment_sync_progressbar)?.apply {

            visibility = View.VISIBLE
        }

        // The pass code is an empty string when the login state has no value or its pass code is
        // null.
        val currentPassCode = getLoginStateVM().loginState.value?.passCode ?: ""

        // Make the call
        viewModel.sync(
                currentPassCode,
                ::gotoHome,
                ::onSyncError,
                ::askForApp
        )
    }

    /**
     * Stores the available apps in the login state and asks the user to pick one
     *
     * @param apps the [List] of [DAACustomAppData] describing the apps
     */
    private fun askForApp(apps: List<DAACustomAppData>) {
        // The apps are stored in the shared login state view model before the navigation is
        // launched.
        getLoginStateVM().setApps(apps)

        // Launching on Dispatchers.Main runs the navigation on the main thread, whatever thread
        // invoked this callback.
        GlobalScope.launch(Dispatchers.Main) {
            NavigateToCustomAppPicker(this, this@DCSyncFragment)()
        }
    }

    /**
     * Displays a [AlertDialog] to ask for the password
     */
    fun askForPassword(e: Throwable) {

        // The inflated layout is used both as the dialog's content and as the OK listener's
        // payload. The listener finds the password field in it.
        val view = layoutInflater.inflate(R.layout.dialog_ask_for_password, null)
        val message = view.findViewById<TextView>(R.id.dialog_ask_for_password_message)
        message.apply {

            val connectedUserId = Settings.getInstance().getConnectedUser()
            val connectedUser: LocalUser? =  LocalUserDAO.getInstance().findByPrimaryKey(connectedUserId)

            // If no local user matches the connected user id, the email part of the message is
            // empty.
            text = String.format(context.getString(R.string.dialog_ask_for_password_message), connectedUser?.email ?: "")
        }

        // The negative button carries the original throwable, so cancelling dismisses the dialog
        // and then shows that error through showError.
        AlertDialog.Builder(requireActivity(), R.style.AppThemeAlertDialog)
                .setTitle(R.string.dialog_ask_for_password_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, AskPasswordClickListener(AskPasswordClickListener.OK, this, view))
                .setNegativeButton(android.R.string.cancel, AskPasswordClickListener(AskPasswordClickListener.CANCEL, this, e))
                .create().
                show()
    }

    /**
     * Redirects the user to the [home][DCHomeActivity]
     */
    private fun gotoHome() {

        // If the fragment is no longer attached, activity is null and nothing happens.
        val currentActivity = activity
        if (currentActivity != null) {

            val intent = Intent(currentActivity, DCHomeActivity::class.java)
            intent.putExtra("fromLoginProcess", true)
            startActivity(intent)

            // The sync screen's activity finishes after the home activity is started, and then the
            // login state is reset.
            currentActivity.finish()
            getLoginStateVM().reset()
        }
    }

    /**
     * Invoked when a sync error occurs
     */
    private fun onSyncError(e: Throwable) {

        // The error callback is moved onto the main thread before any UI is touched.
        GlobalScope.launch(Dispatchers.Main) {

            HideProgressAndShowError(this, this@DCSyncFragment, e)()
        }
    }

    /**
     * Displays the sync error with an action to log in again or to retry
     */
    fun showError(e: Throwable) {

        val error = ElvotiaApi.fromThrowableToError(e)

        val currentActivity = activity
        currentActivity?.apply {

            // LENGTH_INDEFINITE keeps the snackbar visible until its action is used or it is
            // dismissed.
            val builder = Snacky.builder()
                    .setDuration(Snackbar.LENGTH_INDEFINITE)
                    .setActivity(currentActivity)

            // An invalid grant gets the wrong password text, a log-in action with listener kind 0
            // and error styling. Any other error gets the extracted message, a retry action with
            // kind 1 and warning styling.
            if (error.messageCode === DAAOAuthErrorValue.INVALID_GRANT) {

                builder.setText(requireActivity().resources.getString(R.string.fragment_sync_wrong_password_message))
                        .setActionText(requireActivity().resources.getString(R.string.fragment_sync_log_in))
                        .setActionClickListener(SyncActionListener(0, this@DCSyncFragment, error, e))
                        .error()
                        .show()
            }
            else {

                builder.setText(ApiDataRepository.extractError(e, requireActivity()))
                        .setActionText(requireActivity().resources.getString(R.string.fragment_sync_retry))
                        .setActionClickListener(SyncActionListener(1, this@DCSyncFragment, error, e))
                        .warning()
                        .show()
            }
        }
    }
}
