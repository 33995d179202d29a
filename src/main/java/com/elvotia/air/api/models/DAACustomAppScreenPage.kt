/*
 * Describes one page: a system name, a title map, a side menu flag, its widgets and one layout,
 * with snake_case JSON keys mapped through Moshi annotations.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

import java.io.Serializable

data class DAACustomAppScreenPage(
    @field:Json(name = "created_at")
    val createdAt: Long,
    @field:Json(name = "updated_at")
    val updatedAt: Long,
    @field:Json(name = "system_name")
    val systemName: String,
    val title: Map<String, String>,
    @field:Json(name = "side_menu")
    val sideMenu: Boolean,
    val widgets: List<DAACustomAppScreenWidget>,
    val layout: DAACustomAppScreenLayout
): Serializable
