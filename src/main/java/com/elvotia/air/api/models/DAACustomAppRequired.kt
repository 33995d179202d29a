/*
 * Carries the list of file UUIDs read from the JSON key files_uuid.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAACustomAppRequired(
    @field:Json(name = "files_uuid")
    val filesUuid: List<String>
)
