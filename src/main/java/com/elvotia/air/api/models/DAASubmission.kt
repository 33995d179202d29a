package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Fields without a default and not nullable, such as id, structureId and userId, must be present
 * or decoding fails. numberInStructure falls back to -1 when absent, so -1 rather than zero marks
 * a missing value.
 */
data class DAASubmission(
    @Json(name="created_at") val createdAt: Long,
    @Json(name="updated_at") val updatedAt: Long,
    @Json(name="deleted_at") val deletedAt: Long?,
    @Json(name="structure_id") val structureId: Long,
    @Json(name="structure_version") val structureVersion: Int,
    @Json(name="task_id") val taskId: String?,
    @Json(name="channels") val channels: List<String>?,
    @Json(name="user_id") val userId: Long,
    @Json(name="data_created_at") val dataCreatedAt: Long,
    @Json(name="data_updated_at") val dataUpdatedAt: Long,
    @Json(name="id") val id: String,
    @Json(name="items") val items: DAAItems?,
    @Json(name="previous_items") val previousItems: DAAItems?,
    @Json(name="latitude") val latitude: Double?,
    @Json(name="longitude") val longitude: Double?,
    @Json(name="current_state") val currentState: String? ,
    @Json(name="submission_number") val submissionNumber: Long?,
    @Json(name="number_in_structure") val numberInStructure: Long = -1,
    @Json(name="assigned_user") val assignedUser: DAAUser?,
)
