/*
 * Hosts the login flow in a navigation graph and leads the user from credentials to a vertical,
 * then a custom app, then a passcode or sync screen. startLogin asks DCLoginViewModel for
 * verticals: one vertical goes straight to getCustomApp, and several open a picker. getCustomApp's
 * result reaches selectCustomApp, which likewise picks a single app itself or opens a picker
 * before onCustomAppSelected. Picker data passes through the activity-scoped
 * DCLoginStateViewModel, which fragments reach with getLoginStateVM. The login and demo entry
 * points need storage permission through PermissionsDispatcher's generated checks.
 */
package com.elvotia.core.login

import android.Manifest
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.ProgressBar

import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController

import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.core.R
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.extensions.openAppSettings
import com.elvotia.core.common.extensions.showStoragePermissionDenied
import com.elvotia.core.common.extensions.showStoragePermissionNeverAskAgain
import com.elvotia.core.common.helpers.KeyboardHelper
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.login.startup.DCLoginBottomSheetFragment
import com.elvotia.core.services.DCAnalyticsManager

import de.mateware.snacky.Snacky

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

const val EXTRA_LOGIN_ICON = "com.elvotia.air.core.LOGIN_ICON"

/**
 * New screens slide in from the right, and navOptionsReverse mirrors each of the four directions.
 */
val navOptions: NavOptions = NavOptions.Builder()
    .setEnterAnim(R.anim.slide_in_right)
    .setExitAnim(R.anim.slide_out_left)
    .setPopEnterAnim(R.anim.slide_in_left)
    .setPopExitAnim(R.anim.slide_out_right)
    .build()

val navOptionsReverse: NavOptions = NavOptions.Builder()
    .setEnterAnim(R.anim.slide_in_left)
    .setExitAnim(R.anim.slide_out_right)
    .setPopEnterAnim(R.anim.slide_in_right)
    .setPopExitAnim(R.anim.slide_out_left)
    .build()

/**
 * Scoped to the activity, so every fragment gets the same instance that the activity creates in
 * onCreate.
 */
fun Fragment.getLoginStateVM(): DCLoginStateViewModel {
    return ViewModelProviders.of(requireActivity()).get(DCLoginStateViewModel::class.java)
}

/**
 * Observes with the fragment's view as lifecycle owner; null emissions are skipped, and cb gets the state.
 */
fun Fragment.onLoginStateUpdate(cb: (DCLoginStateViewModel.DCLoginState) -> Unit) {
    getLoginStateVM().loginState.observe(viewLifecycleOwner, Observer {
        it?.let {
            cb(it)
        }
    })
}

@RuntimePermissions
class DCLoginActivity : AppCompatActivity(), DCLoginBottomSheetFragment.ActionListener {

    private lateinit var viewModel: DCLoginViewModel
    private lateinit var loginStateViewModel: DCLoginStateViewModel
    private val bottomSheet: DCLoginBottomSheetFragment by lazy { DCLoginBottomSheetFragment() }

    private val navController: NavController by lazy {
        (supportFragmentManager.findFragmentById(R.id.activity_launch_fragment) as NavHostFragment).findNavController()
    }

    private fun navigateTo(destination: Int) {
        navController.navigate(destination, null, navOptions)
    }

    private fun startLogin() {
        showProgress(true)
        viewModel.initLogin({ verticals ->
            when (verticals.size) {
                0 -> showError(getString(R.string.error_wrong_configuration))
                1 -> getCustomApp(verticals.first())
                else -> {
                    loginStateViewModel.setVerticals(verticals)
                    navigateTo(R.id.DCVerticalPickerFragment)
                    // Within this class, only this branch and showError re-enable the button that
                    // onClickLogin disables.
                    findViewById<AppCompatButton>(R.id.fragment_login_login_button)?.isEnabled = true
                }
            }
            // The single-vertical branch keeps the progress shown while its apps load; the rest
            // run after every branch, including the zero-vertical error.
            if (verticals.size != 1) showProgress(false)
            viewModel.onLoginSuccess()
        }, {
            showError(ApiDataRepository.extractError(it, this))
        })
    }

    /**
     * getCustomApp posts this to the main thread. Zero apps counts as a configuration error, just
     * like zero verticals.
     */
    internal fun selectCustomApp(apps: List<DAACustomAppData>) {
        showProgress(false)
        when (apps.size) {
            0 -> showError(getString(R.string.error_wrong_configuration))
            1 -> onCustomAppSelected(apps.first())
            else -> {
                loginStateViewModel.setApps(apps)
                navigateTo(R.id.DCCustomAppPickerFragment)
            }
        }
    }

    /**
     * Posts to the main thread so that background callbacks can call it. INVISIBLE keeps the bar's
     * layout space.
     */
    fun showProgress(show: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            findViewById<ProgressBar>(R.id.activity_launch_progressbar)?.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    fun showError(message: String) {
        findViewById<AppCompatButton>(R.id.fragment_login_login_button)?.isEnabled = true
        showProgress(false)
        Snacky.builder().setActivity(this).setDuration(Snacky.LENGTH_LONG).setText(message).error().show()
    }

    /**
     * Records the chosen vertical before loading its apps. Both callbacks switch to the main
     * thread before touching views.
     */
    fun getCustomApp(vm: DAAVertical) {
        showProgress(true)
        viewModel.selectVertical(vm)
        viewModel.getApps(
                vm,
                { apps -> GlobalScope.launch(Dispatchers.Main) { selectCustomApp(apps) } },
                { error -> GlobalScope.launch(Dispatchers.Main) { showError(ApiDataRepository.extractError(error, this@DCLoginActivity)) } })
    }

    /**
     * These checks are not exclusive. On DCMultiUsersFragment the activity finishes and
     * super.onBackPressed still runs. On DCSyncFragment, back is ignored while
     * BaseApplication.isSyncing() is true. Leaving DCLoginFragment first clears the ElvotiaApi
     * state.
     */
    override fun onBackPressed() {
        if (navController.currentDestination?.id == R.id.DCLoginFragment) {
            ElvotiaApi.clean()
        }
        if (navController.currentDestination?.id == R.id.DCMultiUsersFragment) {
            finish()
        }
        if (navController.currentDestination?.id == R.id.DCSyncFragment) {
            if (!BaseApplication.isSyncing()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Unlike onClickLogin, this neither disables the login button nor calls ElvotiaApi.clean
     * before starting the login.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onClickGotoDemo() {
        DCAnalyticsManager.recordBreadcrumb(
            "Started demo",
            DCAnalyticsManager.BreadcrumbCategory.NAVIGATION
        )
        showProgress(true)
        viewModel.initDemo()
        startLogin()
    }

    /**
     * Reached through the generated onClickLoginWithPermissionCheck. ElvotiaApi.clean runs before
     * startLogin on every attempt.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onClickLogin() {
        KeyboardHelper.hideKeyboard(this)
        findViewById<AppCompatButton>(R.id.fragment_login_login_button)?.isEnabled = false
        showProgress(true)
        ElvotiaApi.clean()
        startLogin()
    }

    /**
     * The lazy bottom sheet is a single instance reused across taps. Its listener is this
     * activity, whose onModifyRegion refreshes the region button text.
     */
    fun onClickRegion() {
        bottomSheet.show(supportFragmentManager, "bottomSheetDialogFragment")
        bottomSheet.listener = this
    }

    /**
     * The loginStateViewModel link and the icon are set before setContentView inflates the nav
     * host. The icon falls back to da_icon when the intent has no EXTRA_LOGIN_ICON extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DCLoginViewModel::class.java)
        loginStateViewModel = ViewModelProviders.of(this).get(DCLoginStateViewModel::class.java)
        loginStateViewModel.loginIcon = intent.getIntExtra("com.elvotia.air.core.LOGIN_ICON", R.drawable.da_icon)
        viewModel.loginStateViewModel = loginStateViewModel
        setContentView(R.layout.activity_launch)
    }

    /**
     * selectCustomApp decides the next screen: true leads to the passcode picker and false to
     * sync. registerUser runs after navigating in both cases.
     */
    fun onCustomAppSelected(app: DAACustomAppData) {
        if(viewModel.selectCustomApp(app)) {
            navigateTo(R.id.DCPassCodePickerFragment)
        } else {
            navigateTo(R.id.DCSyncFragment)
        }
        viewModel.registerUser()
    }

    override fun onModifyRegion() {
        findViewById<AppCompatButton>(R.id.fragment_login_region_button)?.text = viewModel.getCurrentRegionName()
    }

    /**
     * Forwards the result to PermissionsDispatcher's generated handler, which calls the permitted
     * method, onStoragePermissionDenied or onStoragePermissionNeverAskAgain.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        onRequestPermissionsResult(requestCode, grantResults)

    }

    /**
     * The retry always goes through the login path, even when the denied request came from the
     * demo button.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onStoragePermissionDenied() {
        checkSelfPermission("AE")
        showStoragePermissionDenied {
            this.onClickLoginWithPermissionCheck()
        }
    }

    /**
     * Once the user blocks further prompts, only the app settings screen can grant the permission.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onStoragePermissionNeverAskAgain() {
        showStoragePermissionNeverAskAgain {
            openAppSettings()
        }
    }

}
