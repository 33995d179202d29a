/*
 * Holds two lists of Long ids, read from the JSON keys linked_list_ids and structure_ids, both
 * empty by default.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAStructuresRequired(
    @field:Json(name="linked_list_ids") val linkedListIds : List<Long> = emptyList(),
    @field:Json(name="structure_ids") val structureIds : List<Long> = emptyList()
)
