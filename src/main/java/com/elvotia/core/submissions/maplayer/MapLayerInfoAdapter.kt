package com.elvotia.core.submissions.maplayer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvotia.core.R
import com.google.maps.android.data.Feature

/**
 * Shows the properties of a clicked map layer feature, as name and value cells laid out side by
 * side by a two-column grid.
 */
class MapLayerInfoAdapter(context: Context) : RecyclerView.Adapter<MapLayerInfoAdapter.InfoViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Property names and values, alternating.
     */
    private val cells = mutableListOf<String>()

    fun setData(feature: Feature) {
        cells.clear()
        feature.propertyKeys.forEach { key ->
            cells.add(key)
            cells.add(feature.getProperty(key) ?: "")
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = cells.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoViewHolder {
        return InfoViewHolder(inflater.inflate(R.layout.map_layer_info_item, parent, false))
    }

    override fun onBindViewHolder(holder: InfoViewHolder, position: Int) {
        holder.textView.text = cells[position]
    }

    class InfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.map_layer_info_text)
    }
}
