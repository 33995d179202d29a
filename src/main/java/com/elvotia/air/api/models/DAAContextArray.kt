package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * One page of contexts, with paging counts and the server time.
 */
data class DAAContextArray(
    @Json(name = "contexts")
    val contexts: List<DAAContext>,
    @Json(name = "total_count")
    val totalCount: Int,
    @Json(name = "total_pages")
    val totalPages: Int,
    @Json(name = "next_page")
    val nextPage: Int,
    @Json(name = "server_time")
    val serverTime: Long
)
