/*
 * Wraps one page of submissions with a total count, next page, total pages and server time; every
 * property defaults to an empty list or zero.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAASubmissionArray(
    @field:Json(name="submissions") val submissions: List<DAASubmission> = emptyList(),
    @field:Json(name="total_count") val totalCount: Int = 0,
    @field:Json(name="next_page") val nextPage: Int = 0,
    @field:Json(name="total_pages") val totalPages: Int = 0,
    @field:Json(name="server_time") val serverTime: Long = 0
)
