/*
 * Describes one task as Moshi reads it from JSON, with each property bound to its snake_case key
 * by an annotation on the backing field.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAATask(
    @field:Json(name = "id")
    val id: String,
    @field:Json(name = "user_id")
    val userId: Int,
    @field:Json(name = "created_at")
    val createdAt: Long,
    @field:Json(name = "updated_at")
    val updatedAt: Long,
    @field:Json(name = "start_date")
    val startDate: Long,
    @field:Json(name = "due_date")
    val dueDate: Long,
    @field:Json(name = "duration")
    val duration: Int,
    @field:Json(name = "time_status")
    val timeStatus: String,
    @field:Json(name = "fill_status")
    val fillStatus: String,
    @field:Json(name = "submission")
    val submission: Any,
    @field:Json(name = "submission_model")
    val submissionModel: Any
)
