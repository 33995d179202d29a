/*
 * Wraps each remote API call with the current vertical's short name from Settings and shapes the
 * result for callers. Most Rx calls go through applyDefaults, which subscribes on the IO
 * scheduler, delivers on computation and logs errors, while a few return the raw Single. Suspend
 * calls catch any exception and return an empty model instead. File downloads such as list images,
 * structure icons and app logos first look for a cached local copy, otherwise fetch a buffered
 * source, write it with saveSource and hand a file URI to a callback. Token state lives on the
 * current local user, and extractError maps error codes to localized, logged messages.
 */
package com.elvotia.core.data

import android.content.Context
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAAContextArray
import com.elvotia.air.api.models.DAACustomAppData
import com.elvotia.air.api.models.DAAListAccessSet
import com.elvotia.air.api.models.DAAListArray
import com.elvotia.air.api.models.DAAListDeletedItems
import com.elvotia.air.api.models.DAAListStates
import com.elvotia.air.api.models.DAAListUpdate
import com.elvotia.air.api.models.DAAListUpdateItem
import com.elvotia.air.api.models.DAAPermissionArray
import com.elvotia.air.api.models.DAAStructureArray
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.air.api.models.DAATaskArray
import com.elvotia.air.api.models.DAAToken
import com.elvotia.air.api.models.DAAUser
import com.elvotia.air.api.models.DAAUsers
import com.elvotia.air.events.ElvotiaAirEvents
import com.elvotia.core.R
import com.elvotia.core.common.helpers.IOUtils
import com.elvotia.core.customisation.model.App
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.data.localuser.LocalUserRepository
import com.elvotia.core.data.model.ListItem
import com.elvotia.core.data.model.Structure
import com.elvotia.core.settings.Settings
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source
import org.koin.java.standalone.KoinJavaComponent
import timber.log.Timber

/**
 * A repository class acting as a hub between all API call services.
 */
object ApiDataRepository {

    /**
     * Resolved lazily through Koin: the repository is looked up on the first .value read in
     * getToken or setToken, not when this object is initialised.
     */
    private val localUserRepository = KoinJavaComponent.inject(LocalUserRepository::class.java)

    /**
     * Add default configurations to requests.
     */
    private fun <T> applyDefaults(single: Single<T>) = single
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .doOnError(::doOnError)

    /**
     * Used as the doOnError hook in applyDefaults; it only logs at warning level, so the error
     * still reaches the subscriber.
     */
    private fun doOnError(e: Throwable) {
        Timber.w(e)
    }

    /**
     * Maps a users request through [UsersPageMapper].
     */
    internal fun Single<DAAUsers>.chain(cb: (List<DAAUser>) -> Unit): Observable<DAAUsers> =
            toObservable().concatMap(UsersPageMapper(cb))

    /**
     * Checks if a file exists locally; otherwise request one from the API.
     */
    private fun getRemoteFile(path: String, remote: Single<BufferedSource>, cb: (String) -> Unit): Single<BufferedSource> {
        // When the path names an existing regular file, its URI goes to the callback at once,
        // before the returned Single is subscribed, and the remote Single is returned without the
        // scheduling or parsing steps of the other branch.
        val file = File(path)

        return if (file.isFile && file.exists()) {
            cb(file.toURI().toString())

            remote
        } else {
            // A temporary file is created, opened as a buffered source, then its directory entry
            // is deleted; that open source is what the error handlers and the final flatMap step
            // receive.
            val tmpFile = File.createTempFile("tmp", null)
            val tmpSource = tmpFile.source().buffer()
            tmpFile.delete()

            // Fetch on IO, deliver on computation, let SourceParseConsumer take the data and
            // target path on success, then route errors and success through wrappers that hold the
            // temporary source.
            remote
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .doOnSuccess(SourceParseConsumer(cb, path))
                    .onErrorResumeNext(CloseSourceOnErrorSingle(tmpSource))
                    .onErrorReturn(CloseSourceOnErrorPassThrough(tmpSource))
                    .flatMap(CloseSourceWrapSingle(tmpSource))
        }
    }

    /**
     * Checks that a file resolves to a location inside the given base directory.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        // Canonical paths resolve '..' segments and symbolic links, so base /data/img and file
        // /data/img/../other give /data/other, which fails the prefix test.
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        // Appending the separator stops a sibling such as /data/imgx from matching /data/img, and
        // it also makes the base directory itself count as outside.
        return filePath.startsWith(basePath + File.separator)
    }

    /**
     * File saving helper.
     */
    internal fun saveSource(source: BufferedSource, filePath: String): String {
        // Any existing file at filePath is overwritten; use closes the sink even if writeAll
        // throws, and the returned file URI string is what the callbacks receive.
        val file = File(filePath)
        val fileSink = file.sink().buffer()

        fileSink.use {
            fileSink.writeAll(source)
            fileSink.close()
        }

        return file.toURI().toString()
    }


    /**
     * ElvotiaAPI calls.
     */

    /**
     * Assigned submissions calls.
     */

    fun getAssignedSubmissions(pageNb: Int = 0): Single<DAASubmissionArray> = ElvotiaApi.getAssignedSubmissions(
            Settings.getInstance().verticalMetier.shortName, pageNb)

    /**
     * Broadcast Submissions calls.
     */

    fun getBroadcastSubmissions(pageNb: Int = 0, updatedSince: Long? = null): Single<DAASubmissionArray> {
        // Like getAssignedSubmissions, getSubmission and unsubscribeSubmission, this returns the
        // API Single without applyDefaults, so the subscriber chooses the schedulers and no
        // warning is logged here on failure.
        return ElvotiaApi.getBroadcastSubmissions(Settings.getInstance().verticalMetier.shortName, pageNb, updatedSince)
    }

    /**
     * Context calls.
     */

    fun getContexts(withSubmission: Boolean? = null, pageNb: Int = 0): Single<DAAContextArray> {
        // The last context sync time stored under SYNC_CONTEXT goes through nullIf(0L) and is sent
        // with the request.
        val lastSyncTime = TimeDataRepository.get("SYNC_CONTEXT").nullIf(0L)

        return applyDefaults(ElvotiaApi.getContexts(Settings.getInstance().verticalMetier.shortName, lastSyncTime, withSubmission, pageNb))
    }

    /**
     * Lists calls.
     */

    fun getDeletedListItems(items: List<Long>): Single<DAAListArray> = if (items.isEmpty()) {
        // An empty id list returns an empty DAAListArray at once, with no request and no scheduler
        // switch.
        Single.just(DAAListArray())
    } else {
        applyDefaults(ElvotiaApi.getDeletedListItems(Settings.getInstance().verticalMetier.shortName, DAAListDeletedItems(items)))
    }

    /**
     * On any exception an empty DAAListArray is returned, so callers cannot tell a failed request
     * from an empty list; getListAccessSets, getStructureAsync and getUpdatedListItems follow the
     * same pattern.
     */
    suspend fun getList(listId: Long, updatedSince: Long? = null, pageNb: Int = 0): DAAListArray {
        return try {
            ElvotiaApi.getList(
                Settings.getInstance().verticalMetier.shortName,
                listId,
                pageNb, updatedSince)
        } catch (e: Exception) {
            DAAListArray()
        }
    }

    suspend fun getListAccessSets(listId: Long): DAAListAccessSet {
        return try {
            ElvotiaApi.getListAccessSets(Settings.getInstance().verticalMetier.shortName, listId)
        } catch (e: Exception) {
            DAAListAccessSet()
        }
    }

    /**
     * Get a list item image.
     */
    suspend fun getListImage(item: ListItem, cb: (String) -> Unit) {
        // Cached images are keyed by root id and item id, e.g. rootId 3 and id 7 give
        // <imageDir>/list/img_3_7.
        val filePath =
                "${IOUtils.getImageDir()}${File.separator}list${File.separator}" + "img_${item.rootId}_${item.id}"

        val file = File(filePath)

        // A cached file skips the request; otherwise the callback runs only after a non-null
        // source has been saved, so on a null source or any exception it is never called.
        if (file.isFile && file.exists()) {
            cb(file.toURI().toString())
        } else {
            try {
                val source = ElvotiaApi.getListImage(Settings.getInstance().verticalMetier.shortName, item.rootId, item.id)
                if (source != null) {
                    val path = saveSource(source, filePath)
                    cb(path)
                }
            } catch (exception: Exception) {
                // Silently ignore exception.
            }
        }
    }

    /**
     * Permissions calls.
     */

    fun getPermissions(): Single<DAAPermissionArray> = applyDefaults(
            ElvotiaApi.getPermissions(Settings.getInstance().verticalMetier.shortName))

    /**
     * Structure calls.
     */

    fun getStructure(structureId: Long, version: Int): Single<DAAStructureArray> = applyDefaults(
            ElvotiaApi.getStructure(Settings.getInstance().verticalMetier.shortName, structureId, version))

    suspend fun getStructureAsync(structureId: Long, version: Int): DAAStructureArray {
        return try {
            ElvotiaApi.getStructureAsync(
                Settings.getInstance().verticalMetier.shortName,
                structureId,
                version)
        } catch (e: Exception) {
            // The fallback holds an empty structure list, with zero or null for the other fields.
            DAAStructureArray(listOf(), null, null, 0, 0, 0, 0, null)
        }
    }

    /**
     * Get a structure logo.
     */
    suspend fun getStructureIcon(structure: Structure, uuid: String, cb: (String) -> Unit) {
        // Icons are stored in the structure's own app image directory, named by uuid.
        val baseDir = IOUtils.getAppImageDir(structure.id.toString())
        val filePath = baseDir + File.separatorChar + uuid

        val file = File(filePath)

        // A uuid that resolves outside the base directory, for instance one containing '..', ends
        // the call with no request and no callback.
        if (!isInsideDir(File(baseDir), file)) {
            return
        }

        if (file.isFile && file.exists()) {
            cb(file.toURI().toString())
        } else {
            try {
                val source = ElvotiaApi.getStructureFile(Settings.getInstance().verticalMetier.shortName, structure.id, uuid)
                if (source != null) {
                    val path = saveSource(source, filePath)
                    cb(path)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Structures calls.
     */

    fun getStructures(): Single<DAAStructureArray> {
        // The stored SYNC_STRUCTURE time goes through nullIf(0L) and is sent with the request.
        val lastSyncTime = TimeDataRepository.get("SYNC_STRUCTURE").nullIf(0L)
        return applyDefaults(ElvotiaApi.getStructures(Settings.getInstance().verticalMetier.shortName, lastSyncTime))
    }

    /**
     * Submission calls.
     */

    fun getSubmission(submissionId: String): Single<DAASubmission> = ElvotiaApi.getSubmission(
            Settings.getInstance().verticalMetier.shortName, submissionId)

    /**
     * Task calls.
     */

    fun getTasks(greaterTimestamp: Long, lowerTimestamp: Long, pageNb: Int = 0): Single<DAATaskArray> =
            applyDefaults(ElvotiaApi.getTasks(Settings.getInstance().verticalMetier.shortName, greaterTimestamp, lowerTimestamp, pageNb))

    /**
     * Getter for authentication token.
     */
    fun getToken(): DAAToken {
        // The current user is read on every call; with no user, both token fields are empty
        // strings.
        val currentUser = localUserRepository.value.currentUser

        return DAAToken(currentUser?.refreshToken ?: "",
                currentUser?.refreshToken ?: "")
    }

    /**
     * Get updated list items.
     */
    suspend fun getUpdatedListItems(items: List<DAAListUpdateItem>): DAAListUpdate {
        // No items means no request: an update with four empty lists is returned, the same value
        // used when the request throws.
        return if (items.isEmpty()) {
            DAAListUpdate(emptyList(), emptyList(), emptyList(), emptyList())
        } else {
            try {
                ElvotiaApi.getUpdatedListItems(
                    Settings.getInstance().verticalMetier.shortName,
                    DAAListStates(items)
                )
            } catch (e: Exception) {
                DAAListUpdate(emptyList(), emptyList(), emptyList(), emptyList())
            }
        }
    }

    /**
     * Full User lists calls.
     */

    fun getUsers(pageNb: Int = 0): Single<DAAUsers> {
        // The callback given to UsersPageMapper appends each page's users to this list, and the
        // default passed to single wraps the same list, so if the stream completes empty the
        // result holds every user gathered.
        val users = arrayListOf<DAAUser>()

        return ElvotiaApi.getUsers(Settings.getInstance().verticalMetier.shortName, pageNb)
                .toObservable()
                .concatMap(UsersPageMapper { users.addAll(it) })
                .single(DAAUsers(users, 0))
    }

    /**
     * The platform URL setter used in both Settings and the ElvotiaAPI object.
     */
    fun setPlatformUrl(url: String) {
        // The API client is pointed at the new URL first, then the URL is stored in Settings.
        ElvotiaApi.setPlatformUrl(url)
        Settings.getInstance().platformURL = url
    }

    /**
     * Setter for authentication token.
     */
    fun setToken(value: DAAToken) {
        // With no current user the token is dropped; otherwise only the refresh token is copied
        // and the user is written back through LocalUserDAO, which is also how clean blanks it.
        val currentUser = localUserRepository.value.currentUser

        if (null != currentUser) {
            currentUser.refreshToken = value.refreshToken
            LocalUserDAO.getInstance().update(currentUser)
        }
    }

    /**
     * Cleans the client by resetting the token.
     */
    fun clean() = setToken(DAAToken("", ""))

    /**
     * Extracts readable error message from API errors.
     */
    fun extractError(throwable: Throwable, context: Context): String {
        val unknownErrorMessage = context.getString(R.string.error_unknown)
        val errorMessage: String

        // Codes 400 to 999 keep the server message, 1001 to 1004 map to connection-related
        // strings, 1005 keeps the message and anything else becomes the unknown-error string; e.g.
        // 404 gives error.message, 1003 the SSL string, 0 the unknown string.
        val error = ElvotiaApi.fromThrowableToError(throwable)

        errorMessage = when (error.code) {
            in 400..999 -> error.message
            1001 -> context.getString(R.string.error_unknown_host)
            1002 -> context.getString(R.string.error_connection_failed)
            1003 -> context.getString(R.string.error_ssl_failed)
            1004 -> context.getString(R.string.error_server_response)
            1005 -> error.message
            else -> unknownErrorMessage
        }

        // The branch compares message text, so a server message identical to the unknown-error
        // string is logged as unknown, with the throwable's message.
        if (errorMessage == unknownErrorMessage) {
            ElvotiaAirEvents.log("API_ERROR", "Unknown error: ${throwable.message}")
        } else {
            ElvotiaAirEvents.log("API_ERROR", "${error.code} => $errorMessage")
        }

        return errorMessage
    }

    /**
     * Custom app calls.
     */

    fun getAppFile(app: App, fileUuid: String?, cb: (String) -> Unit) {
        // A null fileUuid is sent as an empty string. The coroutine only subscribes: the download
        // runs on the Rx schedulers, errors are logged and the callback fires from getRemoteFile.
        val path = IOUtils.generateAppFilename(app.id)
        val remote = ElvotiaApi.getCustomAppLogo(Settings.getInstance().verticalMetier.shortName, app.appId, fileUuid.orEmpty())

        GlobalScope.launch {
            getRemoteFile(path, remote, cb)
                    .subscribe({}, { Timber.e(it) })
        }
    }

    fun getAppLogo(appData: DAACustomAppData, filesDir: File, cb: (String?) -> Unit) {
        // A missing logo name, or one that resolves outside filesDir, reports null to the callback
        // and starts no request.
        if (appData.logo == null) {
            cb(null)
            return
        }
        val logoFile = File(filesDir, appData.logo)
        if (!isInsideDir(filesDir, logoFile)) {
            cb(null)
            return
        }
        // The logo is cached under filesDir by its name, so a later call with the same logo finds
        // the file and calls back at once.
        val path = logoFile.absolutePath
        val remote = ElvotiaApi.getCustomAppLogo(Settings.getInstance().verticalMetier.shortName, appData.id, appData.logo ?: "")

        GlobalScope.launch {
            getRemoteFile(path, remote, cb)
                    .subscribe({}, { Timber.e(it) })
        }
    }

    /**
     * Context calls.
     */

    fun subscribeContext(uuid: String): Observable<Int> {
        // Scheduled like applyDefaults but without its error logging; unsubscribeContext does the
        // same.
        return ElvotiaApi.subscribeContext(Settings.getInstance().verticalMetier.shortName, uuid).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
    }

    fun unsubscribeContext(uuid: String): Observable<Int> {
        return ElvotiaApi.unsubscribeContext(Settings.getInstance().verticalMetier.shortName, uuid).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
    }

    /**
     * Submission calls.
     */

    fun unsubscribeSubmission(submissionId: String): Single<Any> = ElvotiaApi.unsubscribeSubmission(
            Settings.getInstance().verticalMetier.shortName, submissionId)
}
