/*
 * Moshi maps this push-key registration body to JSON with snake_case version keys, and os defaults
 * to "firebase".
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAPushKeyBody(
    private var key: String,
    private var id: String,
    private var name: String,
    @field:Json(name = "os_version") private var osVersion: String,
    @field:Json(name = "app_version") private var appVersion: String,
    private val os: String = "firebase"
)
