/*
 * Builds a support field, with its nested file, from an untyped key-value map; a missing or
 * non-string id or name fails its cast.
 */
package com.elvotia.air.api.models

data class DAASupportField(
        val id: String,
        val name: String,
        val position: Int,
        val file: DAASupportFieldFile
    ) {
    constructor(map: Map<String, Any?>): this(
        id = map["id"] as String,
        name = map["name"] as String,
        position = (map["position"] as Double?)?.toInt() ?: 0,
        file = DAASupportFieldFile(map = map["file"] as Map<String, Any?>)
    )
}
