/*
 * Wraps the list_states array as a list of DAAListUpdateItem entries.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListStates(
    @field:Json(name = "list_states") val listStates: List<DAAListUpdateItem>
)
