/*
 * Describes a map layer file by its name, uuid and type strings.
 */
package com.elvotia.air.api.models

data class DAAMapLayerFile(
    val name : String,
    val uuid : String,
    val type: String
)
