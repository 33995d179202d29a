package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAACustomAppScreenWidgetLabelAdapter {
    // A label sent as a JSON array is treated as having no translations
    @FromJson
    fun fromJson(label: Any): Map<String, String> {
        return if (label is List<*>) {
            emptyMap()
        } else {
            // Only the Map type is checked; non-string entries pass until they are read.
            @Suppress("UNCHECKED_CAST")
            label as Map<String, String>
        }
    }
}
