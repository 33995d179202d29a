/*
 * Moshi reads this app list plus its count, page total and server time from snake_case JSON names.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAACustomApps(
	val apps: List<DAACustomAppData>,
	@field:Json(name = "total_count")
	val totalCount: Int,
	@field:Json(name = "total_pages")
	val totalPages: Int,
	@field:Json(name = "server_time")
	val serverTime: Long
)
