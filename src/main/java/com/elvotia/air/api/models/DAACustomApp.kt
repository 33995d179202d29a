/*
 * Moshi model that reads the custom app data from the "app" key, along with the total count, the
 * number of pages, the server time and the "required" block.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAACustomApp(
    @field:Json(name = "app")
    val data: DAACustomAppData,
    @field:Json(name = "total_count")
    val totalCount: Int,
    @field:Json(name = "total_pages")
    val totalPages: Int,
    @field:Json(name = "server_time")
    val serverTime: Long,
    @field:Json(name = "required")
    val required: DAACustomAppRequired
)
