/*
 * Builds file metadata from an untyped key-value map, in which only size may be absent.
 */
package com.elvotia.air.api.models

data class DAASupportFieldFile(
        val id: String,
        val name: String,
        val size: Int?,
        val mimeType: String
    ) {
    constructor(map: Map<String, Any?>) :
            this(
                id = map["id"] as String,
                name = map["name"] as String,
                size = (map["size"] as Double?)?.toInt(),
                mimeType = map["mimeType"] as String
            )
}
