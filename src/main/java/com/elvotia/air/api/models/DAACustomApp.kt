package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * The JSON key "app" maps to data.
 */
data class DAACustomApp(
    @Json(name = "app")
    val data: DAACustomAppData,
    @Json(name = "total_count")
    val totalCount: Int,
    @Json(name = "total_pages")
    val totalPages: Int,
    @Json(name = "server_time")
    val serverTime: Long,
    @Json(name = "required")
    val required: DAACustomAppRequired
)
