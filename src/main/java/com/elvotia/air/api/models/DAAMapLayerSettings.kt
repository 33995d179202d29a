/*
 * Display options for a map layer, where both color and popup may be null.
 */
package com.elvotia.air.api.models

data class DAAMapLayerSettings(
    val color: DAAMapLayerColor?,
    val popup: Boolean?
)
