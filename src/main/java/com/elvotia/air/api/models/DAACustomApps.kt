package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * serverTime comes from the response, so it reflects the server clock, not the device clock.
 */
data class DAACustomApps(
	val apps: List<DAACustomAppData>,
	@Json(name = "total_count")
	val totalCount: Int,
	@Json(name = "total_pages")
	val totalPages: Int,
	@Json(name = "server_time")
	val serverTime: Long
)
