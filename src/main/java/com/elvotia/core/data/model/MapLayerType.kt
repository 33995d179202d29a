/*
 * Map layer formats; fromApplicationType maps the strings "geojson" and "kml", and anything else
 * becomes UNKNOWN.
 */
package com.elvotia.core.data.model

enum class MapLayerType {

    GEOJSON,
    KML,
    UNKNOWN;

    companion object {
        fun fromApplicationType(applicationType: String) = when (applicationType) {
            "geojson" -> GEOJSON
            "kml" -> KML
            else -> UNKNOWN
        }
    }
}
