/*
 * Maps a JSON string to a DAAStructureFieldType constant by upper-casing it; unmatched names
 * become null.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAAStructureFieldTypeAdapter {

    @FromJson
    fun fromJson(type : String): DAAStructureFieldType? {
        return try {
            DAAStructureFieldType.valueOf(type.toUpperCase())
        } catch (e: Exception) {
            null
        }
    }
}
