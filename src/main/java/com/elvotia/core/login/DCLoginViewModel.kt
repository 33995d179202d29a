/*
 * Runs the login flow: demo setup, credential check against the API, account registration, and
 * vertical and custom-app selection. The username, password and passcode flag live in
 * loginStateViewModel, so credentials must be set there before initLogin or registerUser.
 * initLogin reports on the main thread, but getApps reports on a computation thread.
 * selectCustomApp reuses or creates the local App record for the current platform URL, places its
 * logo and stores it as the current app in Settings. Results go back through the caller's lambdas,
 * wrapped in small Consumer classes.
 */
package com.elvotia.core.login

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.text.TextUtils
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.air.api.models.DAACustomApps
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.core.api.service.ElvotiaAuthenticatorService
import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.extensions.moveTo
import com.elvotia.core.common.helpers.IOUtils
import com.elvotia.core.customisation.dao.AppDAO
import com.elvotia.core.customisation.model.App
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.AppDataRepository
import com.elvotia.core.data.DeviceDataRepository
import com.elvotia.core.services.DCAnalyticsManager
import com.elvotia.core.services.DCSentryManager
import com.elvotia.core.settings.Settings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.jetbrains.anko.accountManager

class DCLoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Shared login state that initDemo fills and that initLogin, registerUser and selectCustomApp
     * read.
     */
    var loginStateViewModel: DCLoginStateViewModel = DCLoginStateViewModel()
    /**
     * Kept as a property because the methods need the Application, and selectCustomApp shadows it
     * with a local App, hence this.app there.
     */
    private val app:Application = app

    fun getCurrentRegionName(): String {
        return AppDataRepository.getCurrentRegionName()
    }

    fun initDemo()
    {
        ElvotiaApi.clean()
        Settings.setIsDemoMode(true)
        // Demo always targets the Europe API URL. An English device locale picks the English demo
        // user, any other locale the French one.
        ApiDataRepository.setPlatformUrl(DAConstants.getBuildConfigValue("DA_API_URL_EUROPE") as String)
        loginStateViewModel.setCredentials(if (DeviceDataRepository.isLocaleEnglish) "demoenglish@company.example" else "demofrancais@company.example", "demo")
        loginStateViewModel.hasPassCode = false // demo mode has no passcode
    }

    fun initLogin(onSuccess: (List<DAAVertical>) -> Unit, onError: (Throwable) -> Unit)
    {
        // The verticals request runs on the io scheduler. On success the login is logged, Sentry
        // is initialised with the Application and onSuccess gets the list. Failures go through
        // LoginErrorConsumer.
        ElvotiaApi.setCredentials(loginStateViewModel.username, loginStateViewModel.password)
                .getVerticals().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Any> {
                    override fun accept(result: Any) {
                        val verticals = result as List<DAAVertical>
                        DCAnalyticsManager.sendLogin(DCLoginStateViewModel.DCLoginState.username)
                        DCSentryManager.init(app)
                        onSuccess(verticals)
                    }
                }, LoginErrorConsumer(onError))
    }

    fun onLoginSuccess() {
        IOUtils.createNoMediaFile()
    }

    /**
     * Adds an Android account holding the password, then stores the current API access token under
     * the full-access token type, so it needs a token from a completed login.
     */
    fun registerUser() {
        val account = ElvotiaAuthenticatorService.getAccount(loginStateViewModel.username)
        val am = app.accountManager
        am.addAccountExplicitly(account, loginStateViewModel.password, null)
        am.setAuthToken(account, BaseApplication.getAuthTokenTypeFullAccess(), ApiDataRepository.getToken().accessToken)
        DCAnalyticsManager.setUser(DCLoginStateViewModel.DCLoginState.username)
    }

    fun selectCustomApp(appData: DAACustomAppData): Boolean {

        val remoteId = appData.id.toString()
        var app: App? = AppDAO.getInstance().findByRemoteIdAndPlatform(remoteId, Settings.getInstance().getPlatformURL())
        if (app == null) {
            app = AppDAO.getInstance().fromDAACustomApp(appData)!!
            app.setPlatformUrl(Settings.getInstance().getPlatformURL())
        }
        // Whether found or newly built, the record is saved with updatedAt set to 0.
        app.setUpdatedAt(0)
        AppDAO.getInstance().createOrUpdate(app)

        var logoFilePath: String
        // Stays empty unless appData.logo names a file that already exists directly under
        // filesDir.
        logoFilePath = if (appData.logo != null && File(this.app.getFilesDir(), appData.logo).exists()) File(this.app.getFilesDir(), appData.logo).absolutePath else ""

        // With no logo name nothing happens. If the file is already local, for example logo
        // "a.png", it moves to the app's root dir as .../a.png and its file URI is saved.
        // Otherwise the logo is downloaded and AppLogoConsumer saves the path later.
        if (!TextUtils.isEmpty(appData.logo)) {
            if (!TextUtils.isEmpty(logoFilePath)) {
                val filename = IOUtils.getCustomAppRootDir(app.getId()) + "/" + appData.logo
                File(logoFilePath).moveTo(File(filename))
                app.setLogoPath(File(filename).toURI().toString())
                AppDAO.getInstance().createOrUpdate(app)
            } else {
                ApiDataRepository.getAppLogo(appData, this.app.filesDir, AppLogoConsumer(app))
            }
        }

        // Set before any logo download finishes. The passcode flag is returned so the caller can
        // choose the next screen.
        Settings.getInstance().setAppId(app.getId())
        return loginStateViewModel.hasPassCode
    }

    fun selectVertical(vm: DAAVertical) {
        Settings.getInstance().setVerticalMetier(vm)
    }

    fun getApps(vm: DAAVertical, onSuccess: (List<DAACustomAppData>) -> Unit, onError: (Throwable) -> Unit)
    {
        // Results are observed on the computation scheduler, so callers must move UI work to the
        // main thread themselves.
        ElvotiaApi.getCustomApps(vm.shortName)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(AppsSuccessConsumer(onSuccess), AppsErrorConsumer(onError))
    }

    /**
     * Records the failed login in analytics before passing the error on.
     */
    private class LoginErrorConsumer(private val onError: (Throwable) -> Unit) : Consumer<Any> {
        override fun accept(value: Any) {
            val error = value as Throwable
            DCAnalyticsManager.sendLogin(DCLoginStateViewModel.DCLoginState.username, false)
            onError(error)
        }

    }

    private class AppsSuccessConsumer(private val onSuccess: (List<DAACustomAppData>) -> Unit) : Consumer<Any> {
        override fun accept(value: Any) {
            onSuccess((value as DAACustomApps).apps)
        }
    }

    private class AppsErrorConsumer(private val onError: (Throwable) -> Unit) : Consumer<Any> {
        override fun accept(value: Any) {
            onError(value as Throwable)
        }
    }

    /**
     * Download callback: saves whatever path it gets, null included, onto the App and persists it.
     */
    private class AppLogoConsumer(private val app: App) : (String?) -> Unit {
        override fun invoke(logoPath: String?) {
            app.setLogoPath(logoPath)
            AppDAO.getInstance().createOrUpdate(app)
        }
    }
}
