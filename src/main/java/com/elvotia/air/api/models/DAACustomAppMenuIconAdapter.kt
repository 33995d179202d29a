/*
 * Moshi @FromJson adapter that turns a raw decoded value into a menu icon; any JSON array, even a
 * non-empty one, yields empty type and value.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAACustomAppMenuIconAdapter {
    @FromJson
    fun fromJson(settings: Any): DAACustomAppMenuIcon {
        return when(settings){
            is List<*> -> {
                DAACustomAppMenuIcon("","")
            }
            else -> {
                // Missing or null keys become empty strings, so neither field of the result is
                // null.
                val settings = settings as Map<*, *>
                DAACustomAppMenuIcon(
                    settings["type"] as String? ?: "",
                    settings["value"] as String? ?: ""
                )
            }

        }
    }
}
