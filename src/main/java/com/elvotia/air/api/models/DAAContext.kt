package com.elvotia.air.api.models

import com.squareup.moshi.Json

/**
 * Only the two deletion times may be null; every other field must be in the JSON.
 */
data class DAAContext(
    @Json(name = "created_at")
    val createdAt: Long,
    @Json(name = "updated_at")
    val updatedAt: Long,
    @Json(name = "deleted_at")
    val deletedAt: Long?,
    @Json(name = "submission_id")
    val submissionId: String,
    @Json(name = "submission_created_at")
    val submissionCreatedAt: Long,
    @Json(name = "submission_updated_at")
    val submissionUpdatedAt: Long,
    @Json(name = "submission_deleted_at")
    val submissionDeletedAt: Long?
)
