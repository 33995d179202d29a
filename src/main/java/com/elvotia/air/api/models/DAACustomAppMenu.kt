/*
 * Serializable menu entry model; label maps strings to strings, and icon is a nested object that
 * Moshi parses.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json
import java.io.Serializable

data class DAACustomAppMenu (
    @field:Json(name = "created_at") val createdAt: Long,
    @field:Json(name = "updated_at") val updatedAt: Long,
    val target: String,
    val index: Int,
    val label: Map<String,String>,
    val icon: DAACustomAppMenuIcon
) : Serializable
