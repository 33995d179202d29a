/*
 * Builds colour strings from a base hex and an alpha hex: the plain getters put the alpha before
 * the base with a leading "#", and the Kml getters append it after the base.
 */
package com.elvotia.core.data.model

data class MapLayerItemSettings(
    val transparentHex: String?,
    val baseHex: String?,
    val showFeatureOnClick: Boolean
) {

    val opaqueColor: String?
        get() = baseHex?.let { "#FF$it" }

    val opaqueColorKml: String?
        get() = baseHex?.let { "${it}FF" }

    /**
     * Null unless both baseHex and transparentHex are set.
     */
    val transparentColor: String?
        get() = baseHex?.let { base -> transparentHex?.let { "#$it$base" } }

    val transparentColorKml: String?
        get() = baseHex?.let { base -> transparentHex?.let { "$base$it" } }
}
