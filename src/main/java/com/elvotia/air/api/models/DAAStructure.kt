package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAStructure (
    @field:Json(name = "created_at")
    val createdAt: Long,
    @field:Json(name = "updated_at")
    val updatedAt: Long,
    @field:Json(name = "deleted_at")
    val deletedAt: Long?,
    val conditions: List<DAAStructureCondition>,
    val id: Long,
    val version: Int,
    val name: String,
    val fields: List<DAAStructureField>,
    @field:Json(name = "workflow_id")
    val workflowId: String?,
    val triggers: List<DAATrigger>?,
    val settings: DAAStructureSettings
)
