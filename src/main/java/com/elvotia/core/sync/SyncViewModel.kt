package com.elvotia.core.sync

import android.accounts.AccountManager
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.graphics.Typeface
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.core.R
import com.elvotia.core.api.service.ElvotiaAuthenticatorService
import com.elvotia.core.api.servicetask.SubmissionPurgeTask
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.customisation.dao.AppDAO
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.PictbaseDB
import com.elvotia.core.data.TimeDataRepository
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.localuser.LocalUser
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.data.repositories.MapLayerRepository
import com.elvotia.core.data.repositories.StructureRepository
import com.elvotia.core.data.repositories.UserRepository
import com.elvotia.core.login.DCLoginStateViewModel
import com.elvotia.core.login.multiuser.MultiUserHelper
import com.elvotia.core.settings.Settings
import com.elvotia.core.submissions.tasks.UserTasksSaver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.util.UUID

/**
 * Runs the full sync of the connected user: user and custom app, permissions,
 * structures and lists, context, tasks, assigned and broadcast submissions, map layers. The steps
 * run one after the other on an IO thread; progress arrives through the local broadcast
 * INTENT_FILTER_SYNC_PROGRESS and is shown by [progressText].
 */
class SyncViewModel(app: Application) : AndroidViewModel(app), KoinComponent {

    val mapLayerRepository: MapLayerRepository by inject()

    private val userRepository: UserRepository by inject()

    /**
     * One line per sync step that reported progress, in the order they first reported.
     */
    val progressText = MutableLiveData<SpannableStringBuilder>()

    private val progress = LinkedHashMap<String, String>()

    private var disposable: Disposable? = null

    /**
     * Each extra is a step name (the progress string) mapped to its count, e.g. "Structures" → "3/7".
     */
    fun onReceivedProgress(extras: Bundle) {
        extras.keySet().forEach { key -> progress[key] = extras.get(key)?.toString() ?: "" }
        val text = SpannableStringBuilder()
        progress.forEach { (step, count) ->
            if (text.isNotEmpty()) text.append("\n")
            val start = text.length
            text.append(step)
            text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.append(" ").append(count)
        }
        progressText.value = text
    }

    /**
     * Stores the password typed after an INVALID_GRANT error on the connected account and in the
     * API credentials, dropping the rejected token, so the next sync logs in with it.
     */
    fun savePassword(password: String) {
        val email = Settings.getInstance().connectedUserEmail ?: DCLoginStateViewModel.DCLoginState.username
        val account = ElvotiaAuthenticatorService.getAccount(email)
        AccountManager.get(getApplication()).setPassword(account, password)
        DCLoginStateViewModel.DCLoginState.password = password
        ElvotiaApi.clean().setCredentials(email, password)
    }

    /**
     * Starts the sync. onHome runs when everything is saved; askForApp gets the custom apps when
     * the user must pick one first; onError gets the first error.
     */
    fun sync(passCode: String,
             onHome: () -> Unit,
             onError: (Throwable) -> Unit,
             askForApp: (List<DAACustomAppData>) -> Unit) {
        disposable?.dispose()
        progress.clear()
        BroadcastHelper.resetSyncProgress()
        BaseApplication.setSyncing(true)
        disposable = Single.fromCallable { runSync(passCode) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { BaseApplication.setSyncing(false) }
                .subscribe(Consumer { apps ->
                    if (apps.isEmpty()) onHome() else askForApp(apps)
                }, ErrorCallbackConsumer(onError))
    }

    /**
     * Returns the custom apps to choose from when no app is selected yet, else an empty list once
     * the sync is done.
     */
    private fun runSync(passCode: String): List<DAACustomAppData> {
        val context = getApplication<Application>()
        val user = saveConnectedUser(passCode)
        PictbaseDB.getInstance().open(context)

        // Custom app: the selected one, or the only one; several make the user choose.
        val vm = Settings.getInstance().verticalMetier.shortName
        val localApp = Settings.getInstance().appId?.let { AppDAO.getInstance().findByPrimaryKey(it) }
        val remoteAppId = localApp?.appId ?: ElvotiaApi.getCustomApps(vm).blockingGet().apps.let { apps ->
            if (apps.size > 1) return apps
            apps.first().id
        }
        CustomAppSaver.save(ElvotiaApi.getCustomApp(vm, remoteAppId).blockingGet())
        // The saver stored the app's JSON on the user's row: keep it when this user is written back.
        user.customApp = LocalUserDAO.getInstance().findByPrimaryKey(user.id)?.customApp
        user.appId = Settings.getInstance().appId
        LocalUserDAO.getInstance().update(user)
        Settings.getInstance().loadCustomSettings(user.timestampStructure == 0L)

        PermissionSaver.save(ApiDataRepository.getPermissions().blockingGet())

        // Users of the vertical (all pages), for the user pickers.
        userRepository.save(ApiDataRepository.getUsers().blockingGet().users)

        // Structures (delta since the last structure sync), their lists and access sets.
        val structures = ApiDataRepository.getStructures().blockingGet()
        runBlocking {
            StructureSaver.save(structures)
            StructureSaver.syncLists()
        }
        structures.workflows?.let { StructureRepository(StructureDAO.getInstance()).saveWorkflows(it) }
        TimeDataRepository.set("SYNC_STRUCTURE", structures.serverTime)

        if (Settings.getInstance().isSynchroContext) {
            UserContextSaver.updateUnsubscriptions().blockingSubscribe(Consumer { }, ErrorCallbackConsumer(NoOpErrorCallback))
            UserContextSaver.getAndSave(NoOpListConsumer).blockingGet()
        }

        UserTasksSaver.save({ _, _, _ -> }, { }).blockingGet()

        AssignedSubmissionsSaver.save().blockingGet()

        @Suppress("UNCHECKED_CAST")
        (BroadcastSubmissionsSaver.save() as Single<DAASubmissionArray>).flatMap(MapLayerRefresher(this)).blockingGet()

        SubmissionPurgeTask.execute()

        // Keep the sync times on the local user, so a later login of the same user starts from them.
        user.timestampStructure = TimeDataRepository["SYNC_STRUCTURE"]
        user.timestampContext = TimeDataRepository["SYNC_CONTEXT"]
        LocalUserDAO.getInstance().update(user)
        // The logout copies these settings onto the local user again (LogoutClickListener).
        Settings.getInstance().setLastStructureSynchronizationTimestamp(Settings.getInstance().platformURL, user.dbId, user.timestampStructure.toString())
        Settings.getInstance().setLastContextSynchronizationTimestamp(user.timestampContext.toString())
        return emptyList()
    }

    /**
     * Finds or creates the local user of the logged-in account: a new user gets a fresh
     * database id; with a pass code the user is stored as secured, its salt being the database id
     * encrypted with the pass code.
     */
    private fun saveConnectedUser(passCode: String): LocalUser {
        val settings = Settings.getInstance()
        val me = ElvotiaApi.getMe().blockingGet()
        val vm = settings.verticalMetier.shortName
        val user = LocalUserDAO.getInstance().findByPrimaryKey(settings.connectedUser)
                ?.takeIf { it.email.equals(me.user.email, ignoreCase = true) && it.platformUrl == settings.platformURL }
                ?: settings.appId?.let { LocalUserDAO.getInstance().getLocalUser(me.user.email, settings.platformURL, vm, it) }
                ?: LocalUserDAO.getInstance().fromDAAUser(me).apply {
                    dbId = UUID.randomUUID().toString()
                    verticalMetier = vm
                    appId = settings.appId
                }
        user.firstName = me.user.firstName
        user.lastName = me.user.lastName
        user.refreshToken = ApiDataRepository.getToken().refreshToken
        if (passCode.isNotEmpty()) {
            user.isSecure = true
            user.salt = MultiUserHelper.encrypt(user.dbId, passCode)
        }
        LocalUserDAO.getInstance().createOrUpdate(user)

        settings.connectedUser = user.id
        settings.connectedUserEmail = user.email
        settings.deviceId = user.dbId
        return user
    }

    override fun onCleared() {
        disposable?.dispose()
        super.onCleared()
    }

    private object NoOpErrorCallback : (Throwable) -> Unit {
        override fun invoke(error: Throwable) = Unit
    }
}
