/*
 * Builds the drawable map layer for one item, picking the GeoJSON or KML layer class from the
 * item's type and handing each the shared executor and handler.
 */
package com.elvotia.core.submissions.maplayer

import android.content.Context
import android.os.Handler
import com.elvotia.core.data.model.MapLayerType
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.data.DALayer
import com.google.maps.android.data.Renderer
import com.google.maps.android.data.geojson.GeoJsonDALayer
import com.google.maps.android.data.kml.KmlDALayer
import java.util.concurrent.Executor

class DALayerFactory(private val executor: Executor, private val handler: Handler) {

    fun create(item: DisplayableMapLayer, map: GoogleMap, context: Context): DALayer<out Renderer> {
        return when (item.type) {
            MapLayerType.GEOJSON -> GeoJsonDALayer(map, item.settings, item.filepath, executor, handler)
            MapLayerType.KML -> KmlDALayer(context, map, item.settings, item.filepath, executor, handler)
            // An item of UNKNOWN type has no layer class to draw it, so callers get an
            // IllegalStateException instead of a layer.
            MapLayerType.UNKNOWN -> throw IllegalStateException()
        }
    }
}
