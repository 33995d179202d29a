/*
 * Layer color given as a hex string with a separate Float opacity.
 */
package com.elvotia.air.api.models

data class DAAMapLayerColor(
    val hex : String,
    val opacity : Float
)
