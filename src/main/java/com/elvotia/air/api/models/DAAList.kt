/*
 * Holds one list record from the API, with snake_case JSON keys mapped to camelCase properties
 * through field-level Moshi Json annotations.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Timestamps are Long values; rootId, parentId, deletedAt and allItemsReadable default to null in
 * the constructor, while readable defaults to true.
 */
data class DAAList(
    val id: Long,
    @field:Json(name = "root_id") val rootId: Long? = null,
    @field:Json(name = "parent_id") val parentId: Long? = null,
    @field:Json(name = "created_at") val createdAt: Long,
    @field:Json(name = "updated_at") val updatedAt: Long,
    @field:Json(name = "deleted_at") val deletedAt: Long? = null,
    val name: String,
    @field:Json(name = "has_image") val hasImage: Boolean,
    val level: Int,
    val position: Int,
    @field:Json(name = "external_id") val externalId: String,
    val url: String,
    @field:Json(name = "functionnal_status_color") val functionalStatusColor: String,
    val readable: Boolean? = true,
    @field:Json(name = "all_items_readable") val allItemsReadable: Boolean? = null
)
