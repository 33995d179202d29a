/*
 * Holds one relation field entry, which Moshi can read from JSON or the internal constructor can
 * build from an already-decoded key-value map.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAARelationField(
    val id: String,
    val count: Int?,
    val index: Int,
    @field:Json(name = "support_id")
    val supportId: String?,
    val x: Double?,
    val y: Double?
) {
    /**
     * Map numbers arrive as Double, so count and index are truncated with toInt (2.0 gives 2). A
     * missing index becomes 0, and a missing id throws.
     */
    @Suppress("UNCHECKED_CAST")
    internal constructor(map: Map<String, Any>): this (
        id = map["id"] as String,
        count = (map["count"] as Double?)?.toInt(),
        index = (map["index"] as Double?)?.toInt() ?: 0,
        supportId = map["support_id"] as String?,
        x = map["x"] as Double?,
        y = map["y"] as Double?
    )
}
