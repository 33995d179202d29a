/*
 * Describes one widget with its type, index, label map, colour, target, icon and background; Java
 * serialization of it also needs DAACustomAppMenuIcon to be Serializable.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

import java.io.Serializable

data class DAACustomAppScreenWidget(
    @field:Json(name = "created_at")
    val createdAt: Long,
    @field:Json(name = "updated_at")
    val updatedAt: Long,
    val type: String,
    val index: Int,
    val label: Map<String, String>,
    val color: String,
    val target: String,
    val icon: DAACustomAppMenuIcon,
    val background: String
): Serializable
