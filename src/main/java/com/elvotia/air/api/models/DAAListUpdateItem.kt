/*
 * Holds one list's ID and two Long "since" values for the list and its access set, from snake_case
 * JSON keys.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListUpdateItem(
    @field:Json(name = "list_id")
    val listId: Long,
    @field:Json(name = "list_updated_since")
    val listUpdatedSince: Long,
    @field:Json(name = "access_set_updated_since")
    val accessSetUpdatedSince: Long,
)
