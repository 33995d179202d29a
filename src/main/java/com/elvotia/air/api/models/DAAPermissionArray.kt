package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Paging metadata comes with each page of permissions.
 */
data class DAAPermissionArray(
    val permissions: List<DAAPermission>,
    @Json(name = "next_page")
    val nextPage: Int,
    @Json(name = "total_count")
    val totalCount: Int,
    @Json(name = "total_pages")
    val totalPages: Int,
    @Json(name = "server_time")
    val serverTime: Long
)
