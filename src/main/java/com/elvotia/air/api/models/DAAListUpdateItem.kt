package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListUpdateItem(
    @Json(name = "list_id")
    val listId: Long,
    @Json(name = "list_updated_since")
    val listUpdatedSince: Long,
    @Json(name = "access_set_updated_since")
    val accessSetUpdatedSince: Long,
)
