/*
 * Holds a file's metadata as a DAAField, and can be built from a loosely typed map.
 */
package com.elvotia.air.api.models

data class DAAFileField(
    val id: String,
    val name: String,
    val size: Int,
    val comment: String?,
    val mimeType: String,
    val extension: String
) : DAAField() {
    /**
     * Size must arrive as a Double and is truncated to Int, so 2048.7 gives 2048; a missing
     * required key fails its cast.
     */
    constructor(map: Map<String, Any?>) : this(
        map["id"] as String,
        map["name"] as String,
        (map["size"] as Double).toInt(),
        map["comment"] as String?,
        map["mimeType"] as String,
        map["extension"] as String
    )
}
