/*
 * Holds a named screen, its ordered pages and its created and updated timestamps as Long values.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

import java.io.Serializable

data class DAACustomAppScreen(
    @field:Json(name = "created_at")
    val createdAt: Long,
    @field:Json(name = "updated_at")
    val updatedAt: Long,
    val name: String,
    val pages: List<DAACustomAppScreenPage>
): Serializable
