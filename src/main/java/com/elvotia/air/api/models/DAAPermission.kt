/*
 * One permission entry whose resourceId is typed Any because its JSON type depends on
 * resourceType.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAPermission(
    @field:Json(name = "ressource_id")
    val resourceId: Any,
    @field:Json(name = "ressource_type")
    val resourceType: String,
    val rights: DAAPermissionRights
)
