/*
 * Moshi adapter that builds a DAAPermission from a raw JSON map, choosing the resourceId type from
 * ressource_type.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAAPermissionResourceIdAdapter {
    @FromJson
    fun fromJson(permissionJson: Map<String, @JvmSuppressWildcards Any>): DAAPermission {
        // A missing or non-object rights value makes this cast throw.
        val rightsJson = permissionJson["rights"] as Map<*, *>
        val rights = DAAPermissionRights(rightsJson["read"] as Boolean, rightsJson["write"] as Boolean)
        // Numbers in a generic map arrive as Double, so a structure id of 42.0 becomes 42L, while
        // submission_channel ids stay String.
        return when (permissionJson["ressource_type"]) {
            "structure" -> {
                DAAPermission((permissionJson["ressource_id"] as Double).toLong(), "structure", rights)
            }
            "submission_channel" -> {
                DAAPermission(permissionJson["ressource_id"] as String, "submission_channel", rights)
            }
            else -> {
                // Any other or absent ressource_type fails the parse.
                throw(IllegalArgumentException("Unknown DAAPermission resource id"))
            }
        }
    }
}
