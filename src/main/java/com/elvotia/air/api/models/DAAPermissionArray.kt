/*
 * One page of permissions with paging counters and a server time, read from snake_case JSON keys
 * through the Json annotations.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAPermissionArray(
    val permissions: List<DAAPermission>,
    @field:Json(name = "next_page")
    val nextPage: Int,
    @field:Json(name = "total_count")
    val totalCount: Int,
    @field:Json(name = "total_pages")
    val totalPages: Int,
    @field:Json(name = "server_time")
    val serverTime: Long
)
