/*
 * Moshi-mapped payload holding four non-nullable lists of Long IDs, each bound to its snake_case
 * JSON key by @Json.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListUpdate(
    @field:Json(name = "lists_to_update")
    val listsToUpdate: List<Long>,
    @field:Json(name = "lists_to_reimport")
    val listsToReimport: List<Long>,
    @field:Json(name = "lists_with_access_set")
    val listsWithAccessSet: List<Long>,
    @field:Json(name = "access_set_to_update")
    val accessSetToUpdate: List<Long>,
)
