/*
 * Maps one submission JSON object onto Kotlin properties through Moshi's Json names. Timestamps
 * are Long values, and the items, previous items and assigned user are nested models.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Properties typed nullable can hold null. numberInStructure is the only property with a default,
 * -1, which applies when a constructor call leaves it out; every other property must be passed.
 */
data class DAASubmission(
    @field:Json(name="created_at") val createdAt: Long,
    @field:Json(name="updated_at") val updatedAt: Long,
    @field:Json(name="deleted_at") val deletedAt: Long?,
    @field:Json(name="structure_id") val structureId: Long,
    @field:Json(name="structure_version") val structureVersion: Int,
    @field:Json(name="task_id") val taskId: String?,
    @field:Json(name="channels") val channels: List<String>?,
    @field:Json(name="user_id") val userId: Long,
    @field:Json(name="data_created_at") val dataCreatedAt: Long,
    @field:Json(name="data_updated_at") val dataUpdatedAt: Long,
    @field:Json(name="id") val id: String,
    @field:Json(name="items") val items: DAAItems?,
    @field:Json(name="previous_items") val previousItems: DAAItems?,
    @field:Json(name="latitude") val latitude: Double?,
    @field:Json(name="longitude") val longitude: Double?,
    @field:Json(name="current_state") val currentState: String? ,
    @field:Json(name="submission_number") val submissionNumber: Long?,
    @field:Json(name="number_in_structure") val numberInStructure: Long = -1,
    @field:Json(name="assigned_user") val assignedUser: DAAUser?,
)
