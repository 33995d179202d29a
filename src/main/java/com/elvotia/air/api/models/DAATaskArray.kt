/*
 * Holds one page of tasks together with the totals, the next page number and the server time.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAATaskArray(
    @field:Json(name = "tasks")
    val tasks: List<DAATask>,
    @field:Json(name = "total_count")
    val totalCount: Int,
    @field:Json(name = "total_pages")
    val totalPages: Int,
    @field:Json(name = "next_page")
    val nextPage: Int,
    @field:Json(name = "server_time")
    val serverTime: Long
) {
    /**
     * Gives an empty page: no tasks, every count 0 and serverTime 0L.
     */
    constructor() : this(emptyList(), 0, 0, 0, 0L)
}
