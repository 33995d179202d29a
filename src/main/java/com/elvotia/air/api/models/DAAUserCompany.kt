/*
 * Company record mapped by Moshi, with id and both timestamps as non-null Long values and a
 * non-null title.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAUserCompany(
    @field:Json(name = "created_at") val createdAt: Long,
    @field:Json(name = "updated_at") val updatedAt: Long,
    @field:Json(name = "id") val id: Long,
    @field:Json(name = "title") val title: String

)
