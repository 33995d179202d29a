/*
 * Converts access rights between their JSON shape and typed variants for Moshi. Reading first
 * parses the generic object, and its type tag then picks the variant. Writing goes the other way.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class DAAStructureFieldAccessRightsTypeAdapter {
    @FromJson
    fun fromJson(structureFieldAccessRights: DAAStructureFieldAccessRightsGeneric): DAAStructureFieldAccessRightsType {
        return when (structureFieldAccessRights.type) {
            "constant" -> DAAStructureFieldAccessRightsTypeConstant(structureFieldAccessRights.value ?: false)
            else -> DAAStructureFieldAccessRightsTypeCondition(structureFieldAccessRights.ids ?: emptyList())
        }
    }

    @ToJson
    fun toJson(accessRights: DAAStructureFieldAccessRightsType): DAAStructureFieldAccessRightsGeneric =
        when (accessRights) {
            is DAAStructureFieldAccessRightsTypeConstant -> DAAStructureFieldAccessRightsGeneric(
                type = "constant",
                value = accessRights.value
            )
            is DAAStructureFieldAccessRightsTypeCondition -> DAAStructureFieldAccessRightsGeneric(
                type = "condition",
                ids = accessRights.ids
            )
            else -> throw RuntimeException("Not support data type")
        }
}
