/*
 * Moshi model that maps snake_case JSON keys onto a context record, with its own created, updated
 * and deleted timestamps and those of its submission. Only the two deleted-at timestamps are
 * nullable.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAContext(
    @field:Json(name = "created_at")
    val createdAt: Long,
    @field:Json(name = "updated_at")
    val updatedAt: Long,
    @field:Json(name = "deleted_at")
    val deletedAt: Long?,
    @field:Json(name = "submission_id")
    val submissionId: String,
    @field:Json(name = "submission_created_at")
    val submissionCreatedAt: Long,
    @field:Json(name = "submission_updated_at")
    val submissionUpdatedAt: Long,
    @field:Json(name = "submission_deleted_at")
    val submissionDeletedAt: Long?
)
