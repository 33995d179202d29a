/*
 * Carries the ids of deleted items, read from the deleted_items key.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListDeletedItems(
    @field:Json(name = "deleted_items") val deletedItems: List<Long>
)
