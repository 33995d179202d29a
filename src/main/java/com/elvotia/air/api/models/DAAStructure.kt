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
    val settings: DAAStructureSettings,
    // Property names are used as the JSON keys, so access_rights keeps its underscore; each entry is a
    // raw key-value map (List/Map rather than ArrayList/HashMap, the types Moshi can read).
    val nfc: DAANFC? = null,
    val creator: DAACreator? = null,
    val type: String? = null,
    val image: String? = null,
    val title: String? = null,
    val priority: Int? = null,
    val disabled: Boolean? = null,
    val access_rights: List<Map<String, Any>>? = null
)

private const val ACCESS_RIGHTS_CONDITION_KEY="condition"
private const val ACCESS_RIGHTS_CONSTANT_KEY="constant"
