/*
 * Moshi-mapped file reply; the JSON key "mime-type" fills mimeType.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAFileResponse(
    val uuid: String,
    @field:Json(name = "mime-type") val mimeType: String,
    val size: Long
)
