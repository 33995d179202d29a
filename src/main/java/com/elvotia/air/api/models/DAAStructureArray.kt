/*
 * Holds one page of structures as Moshi reads it, with the next_page, total_count and total_pages
 * counters, the server time, and optional workflows and required data.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAStructureArray (
    var structures: List<DAAStructure>,
    val structure: List<DAAStructure>?,
    val workflows: List<DAAWorkflow>?,
    @field:Json(name = "next_page")
    val nextPage: Int,
    @field:Json(name = "total_count")
    val totalCount: Int,
    @field:Json(name = "total_pages")
    val totalPages: Int,
    @field:Json(name = "server_time")
    val serverTime: Long,
    val required: DAAStructuresRequired?
)
