/*
 * Serializable banner model read by Moshi; the two timestamps use snake_case keys, and position
 * and height may be null.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json
import java.io.Serializable

data class DAACustomAppBanner (
    @field:Json(name = "created_at") val createdAt: Long,
    @field:Json(name = "updated_at") val updatedAt: Long,
    val active: Boolean,
    val image: String,
    val color: String,
    val position: String?,
    val height: Int?,
    val aspect: String
) : Serializable
