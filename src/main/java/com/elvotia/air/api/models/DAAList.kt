package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Fields with defaults may be absent from the JSON. A missing readable counts as true, and a
 * missing deletedAt or allItemsReadable stays null.
 */
data class DAAList(
    val id: Long,
    @Json(name = "root_id") val rootId: Long? = null,
    @Json(name = "parent_id") val parentId: Long? = null,
    @Json(name = "created_at") val createdAt: Long,
    @Json(name = "updated_at") val updatedAt: Long,
    @Json(name = "deleted_at") val deletedAt: Long? = null,
    val name: String,
    @Json(name = "has_image") val hasImage: Boolean,
    val level: Int,
    val position: Int,
    @Json(name = "external_id") val externalId: String,
    val url: String,
    @Json(name = "functionnal_status_color") val functionalStatusColor: String,
    val readable: Boolean? = true,
    @Json(name = "all_items_readable") val allItemsReadable: Boolean? = null
)
