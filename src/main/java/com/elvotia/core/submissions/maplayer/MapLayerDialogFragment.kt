/*
 * Builds a fresh adapter each time the view is created and feeds it from the shared view model's
 * LiveData. The LiveData is observed with the view's lifecycle, so updates stop when the dialog's
 * view is destroyed. The fragment is the listener for both row kinds, and it forwards a background
 * choice or a layer click straight to the view model's setters. The adapter has three fixed rows
 * followed by one row per layer, so layer rows are offset by three.
 */
package com.elvotia.core.submissions.maplayer

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.elvotia.core.R
import com.elvotia.core.data.model.MapLayerItem
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/**
 * Lets the user pick the map background type and the map layers shown on the map. Choices go to
 * the [MapLayerViewModel] of the host activity, which the map observes.
 */
class MapLayerDialogFragment : DialogFragment(), OnBackgroundTypeChangeListener, OnLayerSelectedListener {

    // Shared with the host activity's map
    private val viewModel by viewModelByClass(true, MapLayerViewModel::class, null, null, null, emptyParameterDefinition())

    private lateinit var adapter: MapLayerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_map_layer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment is passed as both listeners, so row events come back to
        // onMapBackgroundTypeChanged and onLayerSelected.
        adapter = MapLayerAdapter(this, this)
        val recyclerView = view.findViewById<RecyclerView>(R.id.map_layer_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        val progressView = view.findViewById<View>(R.id.progress)
        val errorView = view.findViewById<TextView>(R.id.map_layer_error)

        // A null type is ignored, and the adapter keeps its previous one.
        viewModel.mapBackgroundType.observe(viewLifecycleOwner, Observer { type ->
            type?.let { adapter.setBackgroundType(it) }
        })
        // A null list is shown as empty, leaving only the three fixed rows.
        viewModel.availableMapLayers.observe(viewLifecycleOwner, Observer { layers ->
            adapter.setLayers(layers ?: emptyList())
        })
        // Only an explicit true shows the progress view; false or null hides it.
        viewModel.dataIsPending.observe(viewLifecycleOwner, Observer { pending ->
            progressView.visibility = if (pending == true) View.VISIBLE else View.GONE
        })
        // A non-null message is shown in the error view, and null hides it again.
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer { message ->
            if (message != null) {
                errorView.setText(message)
                errorView.visibility = View.VISIBLE
            } else {
                errorView.visibility = View.GONE
            }
        })

        // OK only dismisses the dialog, because each choice was already sent to the view model
        // when it was made.
        view.findViewById<View>(R.id.ok_button).setOnClickListener { dismiss() }
    }

    override fun onMapBackgroundTypeChanged(mapType: Int) {
        viewModel.setMapBackgroundType(mapType)
    }

    override fun onLayerSelected(itemId: Int, selected: Boolean) {
        viewModel.setMapLayerSelected(itemId, selected)
    }

    /**
     * Rows: the background title, the background types, the layers title, then one row per layer.
     */
    private class MapLayerAdapter(private val backgroundListener: OnBackgroundTypeChangeListener,
                                  private val layerListener: OnLayerSelectedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var layers: List<MapLayerItem> = emptyList()
        /**
         * Null until the first type is observed; while it stays null, binding leaves the
         * background row as it is.
         */
        private var backgroundType: Int? = null

        fun setLayers(newLayers: List<MapLayerItem>) {
            layers = newLayers
            notifyDataSetChanged()
        }

        fun setBackgroundType(type: Int) {
            backgroundType = type
            // Row 1 is the only background row, so just that row is rebound.
            notifyItemChanged(1)
        }

        /**
         * Three fixed rows plus the layers: with 4 layers there are 7 items, and the layers fill
         * positions 3 to 6.
         */
        override fun getItemCount() = 3 + layers.size

        override fun getItemViewType(position: Int) = when (position) {
            0, 2 -> TYPE_TITLE
            1 -> TYPE_BACKGROUND
            else -> TYPE_LAYER
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                TYPE_TITLE -> MapTitleViewHolder(inflater.inflate(R.layout.map_layer_title_item, parent, false))
                TYPE_BACKGROUND -> MapBackgroundTypeViewHolder(inflater.inflate(R.layout.map_layer_background_item, parent, false), backgroundListener)
                else -> MapLayerItemViewHolder(inflater.inflate(R.layout.map_layer_item, parent, false), layerListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Position 0 gets the background title and position 2 the layers title. Layer rows
            // index by position minus 3, so position 3 binds layers[0].
            when (holder) {
                is MapTitleViewHolder -> holder.setTitle(if (position == 0) R.string.map_layer_background_title else R.string.map_layer_layers_title)
                is MapBackgroundTypeViewHolder -> backgroundType?.let { holder.lastSelectedType = it }
                is MapLayerItemViewHolder -> holder.bind(layers[position - 3])
            }
        }

        companion object {
            private const val TYPE_TITLE = 0
            private const val TYPE_BACKGROUND = 1
            private const val TYPE_LAYER = 2
        }
    }

    /**
     * One layer: its name and a check box showing whether it is displayed.
     */
    private class MapLayerItemViewHolder(view: View, private val listener: OnLayerSelectedListener) : RecyclerView.ViewHolder(view) {
        private val nameView = view.findViewById<TextView>(R.id.map_layer_name)
        private val checkView = view.findViewById<CheckBox>(R.id.map_layer_check)

        fun bind(item: MapLayerItem) {
            nameView.text = item.name
            checkView.isChecked = item.visible
            // Set on every bind because a recycled holder gets a new item, and the listener must
            // report that item's id.
            itemView.setOnClickListener {
                // The box is toggled first and its new state is reported, so a click on a visible
                // layer's row reports false.
                checkView.isChecked = !checkView.isChecked
                listener.onLayerSelected(item.id, checkView.isChecked)
            }
        }
    }
}
