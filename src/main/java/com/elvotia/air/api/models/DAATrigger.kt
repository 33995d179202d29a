/*
 * Trigger model read by Moshi, linked to a transition through transition_id; only type, id and
 * transitionId are declared non-null.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAATrigger(
    val type: String,
    val id: String,
    @field:Json(name = "transition_id") val transitionId: String,
    val icon: String?,
    val color: String?,
    val label: String?,
    @field:Json(name = "condition_id") val conditionId: String?
)
