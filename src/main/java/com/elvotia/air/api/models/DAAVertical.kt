/*
 * Describes a vertical, with its names, map flag and settings; it is Serializable, as its settings
 * type is.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json
import java.io.Serializable

data class DAAVertical(
        val name: String,
        val description: String,
        @field:Json(name = "short") val shortName: String,
        @field:Json(name = "android_map") val allowsMap: Boolean,
        val settings: DAAVerticalSettings
) : Serializable {

    /**
     * Uses the one given name as name, description and short name, allows the map, and gives all
     * four settings as empty strings.
     */
    constructor(shortName: String): this(shortName, shortName, shortName, true, DAAVerticalSettings("", "", "", ""))
}
