/*
 * Describes one layer to draw: its id, file path, format type and display settings, with the id
 * serving as its key once displayed.
 */
package com.elvotia.core.submissions.maplayer

import com.elvotia.core.data.model.MapLayerItemSettings
import com.elvotia.core.data.model.MapLayerType

data class DisplayableMapLayer(val id: Int, val filepath: String, val type: MapLayerType, val settings: MapLayerItemSettings)
