/*
 * Wraps a list of map layer items; the JSON key is map_layers.
 */
package com.elvotia.air.api.models

data class DAAMapLayerArray(
    val map_layers: List<DAAMapLayerItem>
)
