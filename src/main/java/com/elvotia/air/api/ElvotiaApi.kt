package com.elvotia.air.api

import com.elvotia.air.api.analytics.DAAResponse
import com.elvotia.air.api.models.DAAContextArray
import com.elvotia.air.api.models.DAACustomApp
import com.elvotia.air.api.models.DAACustomApps
import com.elvotia.air.api.models.DAAError
import com.elvotia.air.api.models.DAAFileResponse
import com.elvotia.air.api.models.DAAListAccessSet
import com.elvotia.air.api.models.DAAListArray
import com.elvotia.air.api.models.DAAListDeletedItems
import com.elvotia.air.api.models.DAAListStates
import com.elvotia.air.api.models.DAAListUpdate
import com.elvotia.air.api.models.DAAMapLayerArray
import com.elvotia.air.api.models.DAAOAuthError
import com.elvotia.air.api.models.DAAOAuthErrorValue
import com.elvotia.air.api.models.DAAPermissionArray
import com.elvotia.air.api.models.DAAPushKeyBody
import com.elvotia.air.api.models.DAAStructureArray
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.air.api.models.DAATaskArray
import com.elvotia.air.api.models.DAAToken
import com.elvotia.air.api.models.DAATokenBody
import com.elvotia.air.api.models.DAAUserData
import com.elvotia.air.api.models.DAAUsers
import com.elvotia.air.api.models.DAAVertical
import com.elvotia.air.api.models.toDAAError
import com.squareup.moshi.JsonEncodingException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import okio.BufferedSource
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

object ElvotiaApi {

    /**
     * Keeps a reference to the class which will process callback: [ElvotiaApiInterface]
     */
    private lateinit var listener: ElvotiaApiInterface
    /**
     * Keeps a reference to the current user agent
     */
    private var userAgent: String = "Elvotia-Air API"
    /**
     * Keeps a reference to the current [DAAService] singleton used by Retrofit
     */
    private lateinit var retrofitClient: DAAService
    /**
     * Keeps a reference wether to enable or disable logs
     */
    private var withLogging: Boolean = false
    /**
     * Keeps a reference wether to enable or disable response analytics
     */
    private var withAnalytics: Boolean = false
    /**
     * Keeps a reference to the current [DAAToken] any call will use to request the Elvotia API
     */
    private var currentToken: DAAToken = DAAToken("","")
    /**
     * Keeps a reference to the username that will be use to refresh the [DAAToken] using the OAuth flow of the Elvotia API
     */
    private var username = ""
    /**
     * Keeps a reference to the password that will be use to refresh the [DAAToken] using the OAuth flow of the Elvotia API
     */
    private var password = ""
    /**
     * Root path to get an authentication code
     */
    const val URL_AUTH = "/oauth/v2/auth"
    /**
     * Root path to get an access token and a refresh token
     */
    const val URL_GET_TOKEN = "/oauth/v2/token"
    /**
     * Subject that will broadcast the current Response of the API.
     */
    private var responseSubject: PublishSubject<DAAResponse> = PublishSubject.create<DAAResponse>()
    /**
     * Expose the analytics of the [ElvotiaApi]
     */
    var analytics: Observable<DAAResponse> = Observable.merge(Observable.never<DAAResponse>(), responseSubject)
    /**
     * Keeps a reference to an [OkHttpClient]
     */
    private val okHttpClientLazy = lazy(ClientInitializers.okHttp)
    /**
     * Keeps a reference to an [OkHttpClient] that will be use to test if the device is connected to a captive portal
     */
    private val captivePortalClientLazy = lazy(ClientInitializers.captivePortal)

    /**
     * Keeps a list of all the disposables that can be disposed when the Elvotia API is not needed anymore.
     */
    internal val disposables: MutableList<Disposable> = Collections.synchronizedList(ArrayList())
    /**
     * Keeps a reference to the captive portal [OkHttpClient]
     */
    val captivePortalClient: OkHttpClient
        get() {
            return captivePortalClientLazy.value
        }
    /**
     * Keeps a reference to the [OkHttpClient] managing callbacks to all API calls
     */
    val okHttpClient: OkHttpClient
        get() {
            return okHttpClientLazy.value
        }

    /**
     * Registers the subscription of this [Single] in [disposables]
     */
    private fun <T> Single<T>.track(): Single<T> {
        // The disposable is added on every subscription and removed again when the subscription ends.
        return Single.defer<T> {
            val tracked = arrayOfNulls<Disposable>(1)
            this.doOnSubscribe { tracked[0] = it; disposables.add(it) }
                    .doFinally { tracked[0]?.let { disposables.remove(it) } }
        }
    }

    /**
     * Registers the subscription of this [Observable] in [disposables]
     */
    private fun <T> Observable<T>.track(): Observable<T> {
        return Observable.defer<T> {
            val tracked = arrayOfNulls<Disposable>(1)
            this.doOnSubscribe { tracked[0] = it; disposables.add(it) }
                    .doFinally { tracked[0]?.let { disposables.remove(it) } }
        }
    }

    /**
     * Reads the whole body of the response without consuming it and wraps it into a [DAAResponse]
     */
    private fun Response.bufferResponse(): DAAResponse {
        val responseBody = body()
        var bodyString = ""
        val contentLength: Long
        if (responseBody != null) {
            var buffer: Buffer? = null
            try {
                val source = responseBody.source()
                // Asks the source to buffer the whole body into memory without consuming it, so
                // the caller of the interceptor chain can still read the same bytes afterwards.
                source.request(Long.MAX_VALUE)
                buffer = source.buffer()
            } catch (e: IllegalStateException) {
                // the body can't be read, it is reported as empty
            }
            contentLength = buffer?.size ?: 0L
            // Reads from a clone so the buffered bytes stay in place for the real consumer.
            // contentLength is the number of buffered bytes, 0 when the body could not be read and
            // -1 when there is no body at all.
            buffer?.clone()?.readString(Charset.forName("UTF-8"))?.let { bodyString = it }
        } else {
            contentLength = -1L
        }
        return DAAResponse(this, bodyString, contentLength)
    }

    /**
     * Dispose all the current disposables and empty the collection
     */
    fun clean(): ElvotiaApi {
        // The live disposables are copied before disposing, so the list is not iterated while it
        // is changed.
        synchronized(disposables) {
            disposables
                .asSequence()
                .filterNotNull()
                .filterNot { disposable -> disposable.isDisposed }
                .toList()
        }.forEach { disposable -> disposable.dispose() }

        disposables.clear()
        // Also drops the token and credentials, so a later refresh without setCredentials sends
        // empty credentials.
        currentToken = DAAToken("", "")
        username = ""
        password = ""
        return this
    }

    /**
     * Converts a [Throwable] into a [DAAError].<p>
     * [ConnectException], [UnknownHostException] and [SSLException] get their own error code.
     * The body of an [HttpException] is read as a [DAAOAuthError].
     * Each exception of a [CompositeException] is converted and all of them are grouped into one [DAAError].
     */
    @Throws(JsonEncodingException::class)
    fun fromThrowableToError(throwable: Throwable): DAAError {
        return when (throwable) {
            is ConnectException -> DAAError(DAAConstants.ERROR_CONNECT_EXCEPTION)
            is HttpException -> {
                // string() consumes the error body, so it can only be read once here. When it is
                // null or blank, the raw response is buffered instead, and "{}" is used when even
                // that is missing.
                val errorBodyString = throwable.response()?.errorBody()?.string()
                var rawErrorBody = if (errorBodyString.isNullOrBlank()) {
                    throwable.response()?.raw()?.bufferResponse()?.body ?: "{}"
                } else {
                    // Not null here, because the null-or-blank check failed.
                    errorBodyString!!
                }
                // A body that is not a valid error JSON, or that parses to null, falls back to an
                // error built from the HttpException itself.
                try {
                    val oauthError = DAAConstants.errorResponseAdapter.fromJson(rawErrorBody)
                    oauthError?.toDAAError() ?: DAAError(throwable)
                }
                catch (ex: Exception) {
                    DAAError(throwable)
                }
            }
            is UnknownHostException -> DAAError(DAAConstants.ERROR_UNKNOWN_HOST_EXCEPTION)
            is SSLException -> DAAError(DAAConstants.ERROR_SSL_EXCEPTION)
            is CompositeException -> {
                val messageCode: DAAOAuthErrorValue
                // Each wrapped exception is converted separately and equal errors are kept only
                // once. The message code comes from the first error, or NO_CODE when the list is
                // empty.
                val errors = throwable.exceptions
                        .asSequence()
                        .map(ThrowableToErrorMapper)
                        .distinct()
                        .toList()
                messageCode = errors.firstOrNull()?.messageCode ?: DAAOAuthErrorValue.NO_CODE
                // The descriptions of all distinct errors are joined into one string.
                val errorDescription = errors.joinToString(transform = ErrorMessageMapper)

                DAAError(DAAConstants.ERROR_COMPOSITE_EXCEPTION, errorDescription, messageCode, errors)
            }
            else -> DAAError(DAAConstants.ERROR_UNKNOWN)
        }
    }

    /**
     * Request to Elvotia API for list of submissions assigned to the user
     */
    fun getAssignedSubmissions(vm: String, pageNb: Int = 0): Single<DAASubmissionArray> {
        return retrofitClient.getAssignedSubmissions(vm, pageNb)
    }

    /**
     * Request to Elvotia API for list of broadcast submissions since given date
     */
    fun getBroadcastSubmissions(vm: String, pageNb: Int = 0, updatedSince: Long? = null): Single<DAASubmissionArray> {
        return retrofitClient.getBroadcastSubmissions(vm, pageNb, updatedSince)
    }

    /**
     * Request to Elvotia API for list of contexts
     */
    fun getContexts(vm: String, updatedSince: Long? = null, withSubmission: Boolean? = null, pageNb: Int = 0): Single<DAAContextArray> {
        return retrofitClient.getContexts(vm, updatedSince, withSubmission, pageNb).track()
    }

    /**
     * Request to Elvotia API for the custom app with the given app ID
     */
    fun getCustomApp(vm: String, appId: Long): Single<DAACustomApp> {
        return retrofitClient.getCustomApp(vm, appId).track()
    }

    /**
     * Request to Elvotia API for custom app icon based on its path (app ID and uuid)
     */
    fun getCustomAppLogo(vm: String, appId: Long, uuid: String): Single<BufferedSource> {
        return retrofitClient
                .getCustomAppLogo(vm, appId, uuid)
                .track()
                .map(LogoBodyMapper)
    }

    /**
     * Request to Elvotia API for custom apps
     */
    fun getCustomApps(vm: String): Single<DAACustomApps> {
        return retrofitClient.getCustomApps(vm).track()
    }

    /**
     * Request to Elvotia API to get the deleted items of lists
     */
    fun getDeletedListItems(vm: String, body: DAAListDeletedItems): Single<DAAListArray> {
        return retrofitClient.getDeletedListItems(vm, body).track()
    }

    /**
     * suspended request to Elvotia API for all or updated list items
     */
    suspend fun getList(vm: String, listId: Long, pageNb: Int = 0, updatedSince: Long? = null): DAAListArray {
        return retrofitClient.getList(vm, listId, pageNb, updatedSince)!!
    }

    /**
     * suspended request to Elvotia API for access-sets of list items
     */
    suspend fun getListAccessSets(vm: String, listId: Long): DAAListAccessSet {
        return retrofitClient.getListAccessSets(vm, listId)!!
    }

    /**
     * suspended request to Elvotia API to get the image of a list item
     */
    suspend fun getListImage(vm: String, rootId: Long, itemId: Long): BufferedSource? {
        // Null when the response has no body.
        return retrofitClient.getListImage(vm, rootId, itemId)?.body()?.source()
    }

    /**
     * Request to Elvotia API to get content of file attached to map layer item
     */
    fun getMapLayerFileContent(vm: String, itemId: Int, fileUuid: String): Single<ResponseBody> {
        return retrofitClient.getMapLayerFileContent(vm, itemId, fileUuid).track()
    }

    /**
     * Request to Elvotia API to get array of map layers
     */
    fun getMapLayers(vm: String): Single<DAAMapLayerArray> {
        return retrofitClient.getMapLayers(vm).track()
    }

    /**
     * Request to Elvotia API to get all information available for authenticated user
     */
    fun getMe(): Single<DAAUserData> {
        return retrofitClient.getMe().track()
    }

    /**
     * Request to Elvotia API to get the permissions for a given vertical
     */
    fun getPermissions(vm: String): Single<DAAPermissionArray> {
        return retrofitClient.getPermissions(vm).track()
    }

    /**
     * Add the access token to the given [url]
     */
    fun getRedirect(url: String): String{
        // The token is appended with '&', so the url is expected to already carry a query string.
        // The token value is inserted as is, without URL encoding.
        return "$url&access_token=${currentToken.accessToken}"
    }

    /**
     * Request to Elvotia API to get a structure in the given version
     */
    fun getStructure(vm: String, structureId: Long, version: Int): Single<DAAStructureArray> {
        return retrofitClient.getStructure(vm, structureId, version).track().doOnSuccess(StructureFixer)
    }

    /**
     * suspended request to Elvotia API to get a structure in the given version
     */
    suspend fun getStructureAsync(vm: String, structureId: Long, version: Int): DAAStructureArray {
        return retrofitClient.getStructureAsync(vm, structureId, version)!!.apply {
            // Some responses fill only structure. Copying it into structures lets callers read a
            // single field.
            if (structures == null && structure != null) {
                structures = structure
            }
        }
    }

    /**
     * suspended request to Elvotia API to get a file related to a structure
     */
    suspend fun getStructureFile(vm: String, structureId: Long, uuid: String): BufferedSource? {
        return retrofitClient.getStructureFile(vm, structureId, uuid)?.body()?.source()
    }

    /**
     * Request to Elvotia API for list of structures
     */
    fun getStructures(vm: String, updatedSince: Long? = null): Single<DAAStructureArray> {
        return retrofitClient.getStructures(vm, updatedSince).track()
    }

    /**
     * Request to Elvotia API for submission specified by its uuid
     */
    fun getSubmission(vm: String, submissionId: String): Single<DAASubmission> {
        return retrofitClient.getSubmission(vm, submissionId).track()
    }

    /**
     * Request to Elvotia API for content of file attached to submission specified by its uuid
     */
    fun getSubmissionFieldFile(vm: String, submissionId: String, fileUuid: String): Single<BufferedSource> {
        return retrofitClient
                .getSubmissionFieldFile(vm, submissionId, fileUuid)
                .track()
                .map(FieldFileBodyMapper)
    }

    /**
     * Request to Elvotia API for collection of tasks
     */
    fun getTasks(vm: String, greaterTimestamp: Long, lowerTimestamp: Long, pageNb: Int = 0): Single<DAATaskArray> {
        return retrofitClient.getTasks(vm, greaterTimestamp, greaterTimestamp, lowerTimestamp, lowerTimestamp, pageNb).track()
    }

    /**
     * suspended request to Elvotia API to get all updates for provided lists
     */
    suspend fun getUpdatedListItems(vm: String, body: DAAListStates): DAAListUpdate {
        return retrofitClient.getUpdatedListItems(vm, body)!!
    }

    /**
     * Adds the common headers and the bearer token to every request
     */
    private class HeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val builder = request
                    .newBuilder()
                    .addHeader("Connection", "Keep-Alive")
                    .addHeader("Accept-Charset", "UTF-8")
                    .addHeader("X-Accept-Version", "v1.3")
                    .addHeader("Accept-Language", Locale.getDefault().language)
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Authorization", "Bearer ${currentToken.accessToken}")

            return chain.proceed(builder.build())
        }
    }

    /**
     * Publishes every response to [responseSubject]
     */
    private class ResponseRecordingInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Every response is recorded, whatever its status. bufferResponse loads the full body
            // into memory, including file downloads, and the response is returned still unread.
            val response = chain.proceed(chain.request())

            responseSubject
                    .onNext(response.bufferResponse())

            return response
        }
    }

    /**
     * Refreshes the token and retries the request, or gives up when the refresh failed
     */
    private class TokenAuthenticator : Authenticator {
        @Throws(IOException::class)
        override fun authenticate(route: Route?, response: Response): Request? {
            if (response.request().url().encodedPath().endsWith(URL_GET_TOKEN)) {
                return null
            }
            val errored = Ref.BooleanRef().apply { element = false }

            // launchRefresh blocks until the refresh finishes, so any error callback has already
            // set errored before the check below.
            launchRefresh(SetFlagAction(errored))

            if (errored.element) {
                // Returning null tells OkHttp to stop retrying and hand the 401 response back to
                // the caller.
                return null
            }

            // The retried request reads currentToken after the refresh ran. header() replaces the
            // stale Authorization value instead of adding a second one.
            return response
                    .request()
                    .newBuilder()
                    .header("Authorization", "Bearer ${currentToken.accessToken}")
                    .build()
        }
    }

    /**
     * Refreshes the token, blocking the calling thread until it is done
     */
    private fun launchRefresh(onError: () -> Unit) {
        // blockingGet waits on the calling OkHttp thread while the token call runs on the io
        // scheduler. If the refresh fails, the error is rethrown from blockingGet after the
        // doOnError handler ran.
        refresh(ErrorCallbackInvoker(onError)).blockingGet()
    }

    /**
     * Initialize API services and returns the singleton
     */
    fun init(caller: ElvotiaApiInterface, apiUrl: String, agent: String, token: DAAToken, withOrWithoutLogging: Boolean = false, withOrWithoutAnalytics: Boolean = false) : ElvotiaApi {
        this.listener = caller
        this.userAgent = agent
        // The token is set before the client is built, so the header interceptor sends it from the
        // first request.
        this.currentToken = token
        this.withAnalytics = withOrWithoutAnalytics
        this.withLogging = withOrWithoutLogging

        // okHttpClient is a lazy value in this object, so it is built on the first init and reused
        // by every later init. Only the Retrofit service is rebuilt.
        retrofitClient = Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(apiUrl + if (apiUrl.last() == '/') "" else "/")
                .addConverterFactory(MoshiConverterFactory.create(DAAConstants.moshi).asLenient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DAAService::class.java)

        return this
    }

    /**
     * Request Google captive portal URL to confirm wether we are behind one or not
     */
    fun isReachable(cb: (Boolean) -> Unit) {
        val request = Request.Builder()
                .url("https://connectivitycheck.android.com/generate_204")

        request.get()

        val callback = IsReachableCallback(cb)
        captivePortalClient.newCall(request.build()).enqueue(callback)
    }

    /**
     * Request to Elvotia API for [file] uploading
     */
    fun postFile(vm: String, mimeType: MediaType?, file: File): Single<DAAFileResponse> {
        // A null mimeType creates a body without a Content-Type.
        val fileRequestBody = RequestBody.create(mimeType, file)
        return retrofitClient.postFile(vm, fileRequestBody).track()
    }

    /**
     * Request to Elvotia API for push notification token sending
     */
    fun postPushKey(pushKeyBody: DAAPushKeyBody): Single<Any> {
        return retrofitClient.postPushKey(pushKeyBody).track()
    }

    /**
     * Request to Elvotia API for submissions search results
     */
    fun postResearch(vm: String, structureId: Long, body: String, pageNb: Int = 0): Single<DAASubmissionArray> {
        // The body string is sent as already serialized JSON, without going through Moshi.
        val bodyRequest = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)
        return retrofitClient.postResearch(vm, bodyRequest, structureId, pageNb).track()
    }

    /**
     * Request to Elvotia API to submit a user fulfilled structure data
     */
    fun postSubmission(vm: String, submission: DAASubmission): Single<Any> {
        return retrofitClient.postSubmission(vm, submission).track()
    }

    /**
     * OAuth 2 token request to the Elvotia web service based on the refresh token of [currentToken],
     * or on the credentials when there is no refresh token
     */
    fun refresh(cb: (Throwable) -> Unit): Single<DAAToken> {
        // An empty refresh token selects the credentials grant with the stored username and
        // password. clean() resets all three to empty.
        val observable: Single<DAAToken> = when (currentToken.refreshToken) {
            "" -> {
                // no token we ask a new one with credentials
                retrofitClient
                        .getToken(DAATokenBody(username, password))
                        .track()
            }
            else -> {
                retrofitClient
                        .getToken(DAATokenBody(currentToken.refreshToken))
                        .track()
            }
        }

        // The call runs on the io scheduler, and the success and error handlers run on the
        // computation scheduler. track() is applied both to the inner call and to this chain, so
        // each refresh adds two disposables.
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .track()
                .doOnSuccess(RefreshSuccessHandler(cb))
                .doOnError(RefreshErrorHandler(cb))
    }

    /**
     * Set credentials used by [refresh] to ask for a new [DAAToken] using the OAuth flow of the Elvotia API
     */
    fun setCredentials(username: String, password: String?): ElvotiaApi {

        this.username = username
        // A null password is stored as an empty string.
        this.password = password ?: ""

        return this
    }

    /**
     * Updates the current platform URL
     */
    fun setPlatformUrl(url: String): ElvotiaApi {
        // Rebuilds the service with the current agent, token and flags. listener is lateinit, so
        // this throws if init was never called.
        return init(listener, url, userAgent, currentToken, withLogging, withAnalytics)
    }

    /**
     * Request to Elvotia API to subscribe to a context
     */
    fun subscribeContext(vm: String, uuid: String): Observable<Int> {
        return retrofitClient.subscribeContext(vm, uuid)
                .track()
                .flatMap(ContextCodeMapper)
    }

    /**
     * Request to Elvotia API to unsubscribe from a context
     */
    fun unsubscribeContext(vm: String, uuid: String): Observable<Int> {
        return retrofitClient.unsubscribeContext(vm, uuid)
                .track()
                .flatMap(UnsubscribeCodeMapper)
    }

    /**
     * Request to Elvotia API to unsubscribe from a submission
     */
    fun unsubscribeSubmission(vm: String, submissionId: String): Single<Any> {
        // Not passed through track(), so clean() does not dispose this subscription.
        return retrofitClient.unsubscribeSubmission(vm, submissionId)
    }

    /**
     * Finds the vertical with the given [shortName] among the ones of [getVerticals]
     */
    fun getVertical(shortName: String): Single<DAAVertical> {
        return getVerticals().flatMap(VerticalFinder(shortName))
    }

    /**
     * Request to Elvotia API to get array of vertical which current user is member of
     */
    fun getVerticals(): Single<List<DAAVertical>> {
        return retrofitClient.getVerticals().track()
    }

    /**
     * Request to Elvotia API for all available users
     */
    fun getUsers(shortName: String, pageNb: Int = 0): Single<DAAUsers> {
        return retrofitClient.getUsers(shortName, pageNb).track()
    }

    /**
     * Keeps the refreshed token for the next requests and hands it to [listener].
     * Only errors reach [cb], through [RefreshErrorHandler].
     */
    private class RefreshSuccessHandler(private val cb: (Throwable) -> Unit) : Consumer<DAAToken> {
        override fun accept(token: DAAToken) {
            currentToken = token
            listener.onTokenRefresh(token)
        }
    }

    /**
     * Builds the [OkHttpClient]s, on first use, with the flags [init] set
     */
    private object ClientInitializers {
        /**
         * API client: common headers and bearer token, responses recorded when analytics are on,
         * logs when logging is on, and a token refresh on 401
         */
        val okHttp: () -> OkHttpClient = {
            val builder = OkHttpClient.Builder()
                    .connectTimeout(DAAConstants.DEFAULT_CLIENT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DAAConstants.DEFAULT_CLIENT_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(DAAConstants.DEFAULT_CLIENT_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(HeaderInterceptor())
                    .authenticator(TokenAuthenticator())
            if (withAnalytics) {
                builder.addInterceptor(ResponseRecordingInterceptor())
            }
            if (withLogging) {
                builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }
            builder.build()
        }
        /**
         * Captive portal probe: no redirects followed, so a portal's redirect shows as a non-204 answer
         */
        val captivePortal: () -> OkHttpClient = {
            OkHttpClient.Builder()
                    .connectTimeout(DAAConstants.CAPTIVE_PORTAL_CLIENT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DAAConstants.CAPTIVE_PORTAL_CLIENT_TIMEOUT, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
        }
    }
}
