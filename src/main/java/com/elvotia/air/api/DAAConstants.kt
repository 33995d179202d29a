/*
 * Holds client timeouts, numeric network error codes and one shared Moshi instance with the app's
 * custom adapters registered, plus a lazily built DAAOAuthError adapter. Adapters added through
 * Moshi.Builder are consulted before Moshi's built-in ones, so these custom adapters take over the
 * types they handle.
 */
package com.elvotia.air.api

import com.elvotia.air.api.models.DAACustomAppMenuIconAdapter
import com.elvotia.air.api.models.DAACustomAppScreenWidgetLabelAdapter
import com.elvotia.air.api.models.DAACustomAppSettingDefaultValueAdapter
import com.elvotia.air.api.models.DAAItemsAdapter
import com.elvotia.air.api.models.DAAOAuthError
import com.elvotia.air.api.models.DAAPermissionResourceIdAdapter
import com.elvotia.air.api.models.DAAStructureFieldAccessRightsTypeAdapter
import com.elvotia.air.api.models.DAAStructureFieldTypeAdapter
import com.elvotia.air.api.models.DAAStructureSettingsRepresentationAdapter
import com.elvotia.air.api.models.DAAVerticalSettingsAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

object DAAConstants {

    // <editor-fold name="Network">
    const val DEFAULT_CLIENT_TIMEOUT = 60L
    const val CAPTIVE_PORTAL_CLIENT_TIMEOUT = 5L

    /**
     * The codes run consecutively from 1000 to 1005, and each value is distinct so a caller can
     * tell the failure kinds apart.
     */
    const val ERROR_UNKNOWN = 1000
    const val ERROR_UNKNOWN_HOST_EXCEPTION = 1001
    const val ERROR_CONNECT_EXCEPTION = 1002
    const val ERROR_SSL_EXCEPTION = 1003
    const val ERROR_SERVER_RESPONSE = 1004
    const val ERROR_COMPOSITE_EXCEPTION = 1005

    // <editor-fold name="moshi">

    val moshi: Moshi = Moshi.Builder()
        .add(DAAPermissionResourceIdAdapter())
        .add(DAAStructureFieldTypeAdapter())
        .add(DAAItemsAdapter())
        .add(DAAVerticalSettingsAdapter())
        .add(DAACustomAppMenuIconAdapter())
        .add(DAACustomAppScreenWidgetLabelAdapter())
        .add(DAACustomAppSettingDefaultValueAdapter())
        .add(DAAStructureSettingsRepresentationAdapter())
        .add(DAAStructureFieldAccessRightsTypeAdapter())
        .build()

    /**
     * The adapter is built from moshi on first access and then reused; lazy's default synchronized
     * mode builds it only once even when several threads reach it together.
     */
    internal val errorResponseAdapter: JsonAdapter<DAAOAuthError> by lazy {
        moshi.adapter(DAAOAuthError::class.java)
    }
}
