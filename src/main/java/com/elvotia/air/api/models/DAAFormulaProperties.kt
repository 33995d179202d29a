/*
 * Optional formula settings read by Moshi; every field defaults to null, and the JSON keys
 * linkedlist and limitGroups map to renamed properties.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAFormulaProperties(
    @field:Json(name = "linkedlist") val listRootId: Long? = null,
    @field:Json(name = "limitGroups") val userGroupFilter: Int? = null,
    val structure: List<DAAStructureFieldStructureId>? = null,
    val format: String? = null,
    val display: String? = null
)
