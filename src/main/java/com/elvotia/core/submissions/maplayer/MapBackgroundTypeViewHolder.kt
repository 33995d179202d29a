/*
 * Shows three map background choices in a list row and reports when the user picks a different
 * one. At construction each group view gets its image and label from backgroundTypes and a click
 * listener. A click on a group other than the current one stores its type in lastSelectedType,
 * recolors the labels and notifies the listener. Setting lastSelectedType from outside also
 * recolors the labels but sends no notification.
 */
package com.elvotia.core.submissions.maplayer

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.elvotia.core.R
import com.google.android.gms.maps.GoogleMap
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class MapBackgroundTypeViewHolder(view: View, private val listener: OnBackgroundTypeChangeListener) : RecyclerView.ViewHolder(view) {
    /**
     * Keeps its group's type and the holder, so a click can compare the type with the current
     * selection and ignore taps on the group already chosen.
     */
    private class BackgroundTypeClickListener(private val type: Int, private val holder: MapBackgroundTypeViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            if (type != holder.lastSelectedType) {
                holder.lastSelectedType = type
                holder.updateSelection(type)
                holder.listener.onMapBackgroundTypeChanged(type)
            }
        }
    }

    /**
     * Keys are map type constants shared with backgroundTypes; a type with no entry there keeps
     * its layout's own image and text.
     */
    private val groups = mapOf(
            GoogleMap.MAP_TYPE_NORMAL to view.findViewById<View>(R.id.map_background_default_group),
            GoogleMap.MAP_TYPE_HYBRID to view.findViewById<View>(R.id.map_background_satellite_group),
            GoogleMap.MAP_TYPE_TERRAIN to view.findViewById<View>(R.id.map_background_terrain_group)
    )

    private val backgroundTypes = mapOf(
            GoogleMap.MAP_TYPE_NORMAL to Pair(R.drawable.map_normal_view, R.string.map_layer_background_default),
            GoogleMap.MAP_TYPE_HYBRID to Pair(R.drawable.map_satellite_view, R.string.map_layer_background_satellite),
            GoogleMap.MAP_TYPE_TERRAIN to Pair(R.drawable.map_terrain_view, R.string.map_layer_background_terrain)
    )

    var lastSelectedType = GoogleMap.MAP_TYPE_NORMAL
        set(value) {
            field = value
            updateSelection(value)
        }

    init {
        for ((type, group) in groups) {
            backgroundTypes[type]?.let {
                val (drawableId, stringId) = it
                group.findViewById<ImageView>(R.id.map_background_image).imageResource = drawableId
                group.findViewById<TextView>(R.id.map_background_text).textResource = stringId
            }
            group.setOnClickListener(BackgroundTypeClickListener(type, this))
        }

        // Needed because the property setter does not run for the initial value, so normal would
        // otherwise start unhighlighted.
        updateSelection(lastSelectedType)
    }

    /**
     * Only the label of the given type takes the primary background color and every other label
     * turns black; a type that is not a key leaves all of them black.
     */
    private fun updateSelection(type: Int) {
        for ((key, group) in groups) {
            if (key == type) {
                group.findViewById<TextView>(R.id.map_background_text).textColorResource = R.color.primary_background_color
            } else {
                group.findViewById<TextView>(R.id.map_background_text).textColorResource = R.color.black
            }
        }
    }
}
