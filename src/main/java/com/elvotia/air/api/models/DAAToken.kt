/*
 * Holds the access and refresh token pair read from JSON.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAToken(
    @field:Json(name = "access_token")
    val accessToken: String,
    @field:Json(name = "refresh_token")
    val refreshToken: String
)
