/*
 * Wraps one page of list results with their permissions, paging counters and the server time.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListArray(
    val permissions: List<DAAPermission>,
    val lists: List<DAAList>,
    @field:Json(name = "total_count") val totalCount: Int,
    @field:Json(name = "total_pages") val totalPages: Int,
    @field:Json(name = "next_page") val nextPage: Int,
    @field:Json(name = "server_time") val serverTime: Long
) {
    /**
     * The no-argument form gives empty lists and sets every counter and the time to zero.
     */
    constructor() : this(emptyList(), emptyList(), 0, 0, 0, 0L)
}
