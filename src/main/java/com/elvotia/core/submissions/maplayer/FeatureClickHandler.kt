/*
 * Takes a clicked map object, finds the displayed layer that holds it, moves the selection to that
 * feature, stores the pair as lastSelection and tells the holder's click listener.
 */
package com.elvotia.core.submissions.maplayer

import com.google.maps.android.data.DALayer
import com.google.maps.android.data.Feature

class FeatureClickHandler(private val holder: DisplayedMapLayerHolder) : (Any) -> Unit {
    override fun invoke(layerObject: Any) {
        val mapLayer = holder.displayedMapLayers
        // Every layer is searched. If more than one layer returns a feature, the steps run again
        // for each match, and the last match is the one left in lastSelection.
        mapLayer.values.forEach { dalayer: DALayer<*> ->
            dalayer.searchFeature(layerObject)?.also { foundFeature: Feature ->
                // Deselect the last selected placemark and select the received one.
                holder.deselectCurrentFeature()
                dalayer.selectFeature(foundFeature)
                holder.lastSelection = dalayer to foundFeature
                holder.onGeometricFormClickListener?.onGeometricFormClicked(foundFeature)
            }
        }
    }
}
