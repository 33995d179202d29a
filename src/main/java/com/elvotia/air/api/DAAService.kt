/*
 * Declares the API's HTTP endpoints as one Retrofit interface, and Retrofit generates the client
 * from it. Most paths begin with a `vm` segment filled from the first argument. The user, token,
 * app-list and push-key calls sit at the host root instead. Older calls return RxJava Single or
 * Observable values, while several list and structure calls are suspend functions. Listing
 * endpoints fix `per_page` in the URL, take a `page` query that defaults to 0, and some accept
 * `updated_since`.
 */
package com.elvotia.air.api

import com.elvotia.air.api.models.DAAContextArray
import com.elvotia.air.api.models.DAACustomApp
import com.elvotia.air.api.models.DAACustomApps
import com.elvotia.air.api.models.DAAFileResponse
import com.elvotia.air.api.models.DAAListAccessSet
import com.elvotia.air.api.models.DAAListArray
import com.elvotia.air.api.models.DAAListDeletedItems
import com.elvotia.air.api.models.DAAListStates
import com.elvotia.air.api.models.DAAListUpdate
import com.elvotia.air.api.models.DAAMapLayerArray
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

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DAAService {
    @GET("/users/me")
    fun getMe(): Single<DAAUserData>

    /**
     * Retrofit drops a null query value, so a null updatedSince sends no filter, while
     * mobile_private=true is always sent.
     */
    @GET("/{vm}/structures?mobile_private=true")
    fun getStructures(@Path("vm") vm: String, @Query("updated_since") updatedSince: Long? = null): Single<DAAStructureArray>

    /**
     * Same request as getStructureAsync; a single id still yields the array wrapper, and a null
     * version sends no version parameter.
     */
    @GET("/{vm}/structures/{structure_id}")
    fun getStructure(@Path("vm") vm: String, @Path("structure_id") structureId: Long, @Query("version") version: Int? = null): Single<DAAStructureArray>

    /**
     * No page parameter is declared, so only one page of at most 100 apps is requested.
     */
    @GET("/{vm}/customapps?per_page=100")
    fun getCustomApps(@Path("vm") vm: String): Single<DAACustomApps>

    /**
     * Wrapped in Response so a non-2xx status arrives as a value rather than an error, along with
     * headers and raw bytes.
     */
    @GET("/{vm}/customapps/{app_id}/file/{uuid}")
    fun getCustomAppLogo(@Path("vm") vm: String, @Path("app_id") appId: Long, @Path("uuid") uuid: String): Single<Response<ResponseBody>>

    @GET("/{vm}/customapps/{app_id}")
    fun getCustomApp(@Path("vm") vm: String, @Path("app_id") appId: Long): Single<DAACustomApp>

    @GET("/{vm}/permissions")
    fun getPermissions(@Path("vm") vm: String): Single<DAAPermissionArray>

    /**
     * The page defaults to 0; later pages of up to 1000 users need an explicit pageNb.
     */
    @GET("/{vm}/users?per_page=1000")
    fun getUsers(@Path("vm") vm: String, @Query("page") pageNb: Int = 0): Single<DAAUsers>

    /**
     * A null updatedSince or withSubmission is omitted from the query, so the default call applies
     * neither filter.
     */
    @GET("/{vm}/contexts?per_page=100")
    fun getContexts(@Path("vm") vm: String, @Query("updated_since") updatedSince: Long? = null, @Query("submission") withSubmission: Boolean? = null, @Query("page") pageNb: Int = 0): Single<DAAContextArray>

    /**
     * Subscribing is a GET and unsubscribing a DELETE on this same path; Response<Void> keeps only
     * the status and headers.
     */
    @GET("/{vm}/contexts/{uuid}")
    fun subscribeContext(@Path("vm") vm: String, @Path("uuid") uuid: String): Observable<Response<Void>>

    @DELETE("/{vm}/contexts/{uuid}")
    fun unsubscribeContext(@Path("vm") vm: String, @Path("uuid") uuid: String): Observable<Response<Void>>

    @GET("/{vm}/submissions/assigned/me?per_page=1000")
    fun getAssignedSubmissions(@Path("vm") vm: String, @Query("page") pageNb: Int = 0): Single<DAASubmissionArray>

    @GET("/{vm}/submissions/{submission_id}")
    fun getSubmission(@Path("vm") vm: String, @Path("submission_id") submissionId: String): Single<DAASubmission>

    @PUT("/{vm}/submissions/{submission_id}/unsubscribe/me")
    fun unsubscribeSubmission(@Path("vm") vm: String, @Path("submission_id") submissionId: String): Single<Any>

    /**
     * Same search path as postResearch, but sent as a GET with reference=true; page comes before
     * updatedSince, so positional callers must keep that order.
     */
    @GET("/{vm}/submissions/search?reference=true&per_page=100")
    fun getBroadcastSubmissions(@Path("vm") vm: String, @Query("page") pageNb: Int = 0, @Query("updated_since") updatedSince: Long? = null): Single<DAASubmissionArray>

    @POST("/{vm}/submissions")
    fun postSubmission(@Path("vm") vm: String, @Body submission: DAASubmission) : Single<Any>

    @GET("/{vm}/submissions/{submission_id}/file/{uuid}")
    fun getSubmissionFieldFile(@Path("vm") vm: String, @Path("submission_id") submissionId: String, @Path("uuid") uuid: String): Single<Response<ResponseBody>>

    /**
     * All four date bounds are non-null Longs, so each is always sent; `me` is a valueless flag.
     */
    @GET("/{vm}/tasks?me&periodic=false&per_page=100")
    fun getTasks(@Path("vm") vm: String, @Query("greater_start_date") greaterStartDate: Long,
                 @Query("greater_due_date") greaterDueDate: Long, @Query("lower_start_date") lowerStartDate: Long,
                 @Query("lower_due_date") lowerDueDate: Long, @Query("page") pageNb: Int = 0): Single<DAATaskArray>

    @GET("/apps")
    fun getVerticals(): Single<List<DAAVertical>>

    /**
     * Without a leading slash, this path resolves against the base URL's own path rather than the
     * host root.
     */
    @GET("{vm}/map_layers")
    fun getMapLayers(@Path("vm") vm: String): Single<DAAMapLayerArray>

    /**
     * A plain ResponseBody makes a non-2xx status an error in the Single; mpId is an Int, unlike
     * the Long ids elsewhere.
     */
    @GET("{vm}/map_layers/{mpId}/file/{fileUuid}")
    fun getMapLayerFileContent(@Path("vm") vm: String, @Path("mpId") itemId: Int, @Path("fileUuid") fileUuid: String): Single<ResponseBody>

    /**
     * No vm segment; the token body is posted and the reply is parsed into DAAToken.
     */
    @POST("/oauth/v2/token")
    fun getToken(@Body tokenBody: DAATokenBody): Single<DAAToken>

    /**
     * Coroutine call returning up to 500 items per page; a null updatedSince sends no
     * updated_since filter.
     */
    @GET("/{vm}/lists/{list_id}?per_page=500")
    suspend fun getList(
        @Path("vm") vm: String,
        @Path("list_id") listId: Long,
        @Query("page") pageNb: Int = 0,
        @Query("updated_since") updatedSince: Long? = null
    ): DAAListArray?

    @GET("/{vm}/lists/{list_id}/selectables")
    suspend fun getListAccessSets(
        @Path("vm") vm: String,
        @Path("list_id") listId: Long
    ): DAAListAccessSet?

    @GET("/{vm}/lists/{root_id}/{item_id}/image")
    suspend fun getListImage(
        @Path("vm") vm: String,
        @Path("root_id") rootId: Long,
        @Path("item_id") itemId: Long
    ): Response<ResponseBody>?

    @POST("/{vm}/lists/deleted-items")
    fun getDeletedListItems(
        @Path("vm") vm: String,
        @Body body: DAAListDeletedItems
    ): Single<DAAListArray>

    @POST("/{vm}/lists/updated")
    suspend fun getUpdatedListItems(
        @Path("vm") vm: String,
        @Body body: DAAListStates
    ): DAAListUpdate?

    @POST("/users/pushkey")
    fun postPushKey(@Body pushKeyBody: DAAPushKeyBody): Single<Any>

    /**
     * The search filter is a prebuilt RequestBody, so the caller sets its content and media type;
     * results come 25 per page.
     */
    @POST("/{vm}/submissions/search?per_page=25")
    fun postResearch(@Path("vm") vm: String, @Body searchMap: RequestBody, @Query("structure_id") structureId: Long, @Query("page") pageNb: Int = 0): Single<DAASubmissionArray>

    @POST("/{vm}/submissions/upload")
    fun postFile(@Path("vm") vm: String, @Body body: RequestBody): Single<DAAFileResponse>

    /**
     * Coroutine twin of getStructure, with the same path and parameters.
     */
    @GET("/{vm}/structures/{structure_id}")
    suspend fun getStructureAsync(@Path("vm") vm: String, @Path("structure_id") structureId: Long, @Query("version") version: Int? = null): DAAStructureArray?

    @GET("/{vm}/structures/{structure_id}/file/{uuid}")
    suspend fun getStructureFile(@Path("vm") vm: String, @Path("structure_id") structureId: Long, @Path("uuid") uuid: String): Response<ResponseBody>?
}
