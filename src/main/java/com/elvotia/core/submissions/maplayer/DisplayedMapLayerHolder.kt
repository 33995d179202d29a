/*
 * Keeps the map's data layers in step with a requested list and remembers which feature is
 * selected. updateDisplayedMap takes off layers no longer requested and creates the missing ones
 * through the factory. Each created layer moves into the displayed map when its asynchronous load
 * succeeds, but a layer whose id was dropped while it loaded is taken off the map instead. The
 * loading listener fires once per call after every new layer has finished, or at once if none was
 * needed. Each call also routes polygon and polyline clicks through a FeatureClickHandler bound to
 * this holder.
 */
package com.elvotia.core.submissions.maplayer

import android.content.Context
import android.support.annotation.VisibleForTesting
import android.widget.Toast
import com.elvotia.core.R
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.data.DALayer
import com.google.maps.android.data.Feature

class DisplayedMapLayerHolder(private val daLayerFactory: DALayerFactory) {
    @VisibleForTesting
    val displayedMapLayers = HashMap<Int, DALayer<*>>()

    // Layers created but not yet loaded, by id
    private val loadingMapLayers = HashMap<Int, DALayer<*>>()

    @VisibleForTesting
    var lastSelection: Pair<DALayer<*>, Feature>? = null
    var onGeometricFormClickListener: OnGeometricFormClickListener? = null
    var onDALayerLoadingListener: OnDALayerLoadingListener? = null

    @VisibleForTesting
    var ignoreListenerForTest = false

    /**
     * Clears the selection in its own layer if there is one, and tells the click listener that
     * nothing is selected even when nothing was.
     */
    fun deselectCurrentFeature() {
        lastSelection?.let {
            // Deselect the feature in its layer
            it.first.deselectFeature(it.second)
            lastSelection = null
        }
        onGeometricFormClickListener?.onGeometricFormClicked(null)
    }

    fun isFeatureSelected(): Boolean {
        return lastSelection != null
    }

    fun updateDisplayedMap(context: Context, map: GoogleMap, newMapLayers: List<DisplayableMapLayer>) {
        val idsToDisplay = newMapLayers.map { it.id }

        // Remove the layers that are no longer requested
        displayedMapLayers.filterNot { idsToDisplay.contains(it.key) }.forEach {
            it.value.removeLayerFromMap()
            displayedMapLayers.remove(it.key)
        }
        // Dropping an id here is how a pending load learns it is stale: its callback then finds a
        // missing or different entry under that id.
        loadingMapLayers.keys.retainAll(idsToDisplay)

        val layersToDownload = newMapLayers.filterNot {
            displayedMapLayers.containsKey(it.id) || loadingMapLayers.containsKey(it.id)
        }

        if (layersToDownload.isEmpty()) {
            onDALayerLoadingListener?.onDALayerLoaded()
        } else {
            // Number of layers still loading; the listener is notified when it reaches zero
            var countDown = layersToDownload.size
            layersToDownload.forEach { mapLayer ->
                val daLayer = daLayerFactory.create(mapLayer, map, context)
                loadingMapLayers[mapLayer.id] = daLayer

                daLayer.addLayerToMap {
                    // Compares by identity, so a newer layer that a later call created for the
                    // same id does not count as this one.
                    val stillRequested = loadingMapLayers[mapLayer.id] === daLayer
                    if (stillRequested) {
                        loadingMapLayers.remove(mapLayer.id)
                    }
                    if (it) {
                        if (stillRequested) {
                            displayedMapLayers[mapLayer.id] = daLayer
                        } else {
                            daLayer.removeLayerFromMap()
                        }
                    } else {
                        Toast.makeText(context, R.string.map_layer_rendering_error, Toast.LENGTH_LONG).show()
                    }
                    // Counts down on success and failure alike; with three new layers, the
                    // listener fires after the third callback, whatever order they finish in.
                    countDown--
                    if (countDown == 0) {
                        onDALayerLoadingListener?.onDALayerLoaded()
                    }
                }
            }
        }

        if (!ignoreListenerForTest) {
            val clickHandler = FeatureClickHandler(this)
            map.setOnPolygonClickListener(PolygonClickAdapter(clickHandler))
            map.setOnPolylineClickListener(PolylineClickAdapter(clickHandler))
        }
    }
}
