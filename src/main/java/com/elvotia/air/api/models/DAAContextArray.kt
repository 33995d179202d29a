/*
 * Moshi model for one page of contexts, with the total count, the number of pages, the next page
 * number and the server time.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAContextArray(
    @field:Json(name = "contexts")
    val contexts: List<DAAContext>,
    @field:Json(name = "total_count")
    val totalCount: Int,
    @field:Json(name = "total_pages")
    val totalPages: Int,
    @field:Json(name = "next_page")
    val nextPage: Int,
    @field:Json(name = "server_time")
    val serverTime: Long
)
