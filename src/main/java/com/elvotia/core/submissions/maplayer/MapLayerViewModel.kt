/*
 * Turns one repository LiveData of map layer items into several streams for the UI: the visible
 * layers to draw, the full list, a pending flag and an error string resource. Each of these is a
 * Transformations.map over the same sourceData, so they all update together when the repository
 * emits. Layer selection is written back through the repository. The background map type is kept
 * only in this view model.
 */
package com.elvotia.core.submissions.maplayer

import android.arch.core.util.Function
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import com.elvotia.core.R
import com.elvotia.core.common.helpers.Resource
import com.elvotia.core.common.helpers.ResourceStatus
import com.elvotia.core.data.model.MapLayerItem
import com.elvotia.core.data.repositories.MapLayerRepository

class MapLayerViewModel(
    private val repository: MapLayerRepository
) : ViewModel() {
    /**
     * Resource holding the selected and available [MapLayerItem]s.
     */
    private val sourceData: LiveData<Resource<List<MapLayerItem>>> = repository.getMapLayerLiveData()

    val selectedMapLayers: LiveData<List<DisplayableMapLayer>> = Transformations.map(sourceData, VisibleLayerMapper)

    val availableMapLayers = Transformations.map(sourceData, ListDataExtractor)

    val dataIsPending = Transformations.map(sourceData, PendingDataChecker)

    /**
     * If null, then no error to display.
     */
    val errorMessage = Transformations.map(sourceData, ErrorMessageMapper)

    private val mapBackgroundTypeData = MutableLiveData<Int>()
    /**
     * Built lazily on the first read of mapBackgroundType, and passes the posted values through
     * IntegerFunction.INSTANCE.
     */
    private val mapBackgroundTypeLiveData by lazy { Transformations.map(mapBackgroundTypeData, IntegerFunction.INSTANCE as Function<Int, Int>) }

    val mapBackgroundType: LiveData<Int> get() = mapBackgroundTypeLiveData

    fun setMapBackgroundType(mapType: Int) {
        // postValue may be called from any thread. If several values are posted before the main
        // thread dispatches, only the last one is delivered.
        mapBackgroundTypeData.postValue(mapType)
    }

    fun setMapLayerSelected(layerId: Int, selected: Boolean) {
        // Nothing here changes state directly. The derived streams change only when sourceData
        // emits again.
        repository.setMapLayerSelected(layerId, selected)
    }

    private object ListDataExtractor : Function<Resource<List<MapLayerItem>>, List<MapLayerItem>> {
        override fun apply(resource: Resource<List<MapLayerItem>>): List<MapLayerItem> {
            // Null data becomes an empty list, so observers always receive a list.
            return resource.data ?: emptyList()
        }
    }

    private object PendingDataChecker : Function<Resource<List<MapLayerItem>>, Boolean> {
        override fun apply(resource: Resource<List<MapLayerItem>>): Boolean {
            val data = resource.data
            // True only for a PENDING status that already has cached items. For example, PENDING
            // with null or empty data gives false.
            return resource.status == ResourceStatus.PENDING && data != null && data.isNotEmpty()
        }
    }

    private object ErrorMessageMapper : Function<Resource<List<MapLayerItem>>, Int?> {
        override fun apply(resource: Resource<List<MapLayerItem>>): Int? {
            val error = resource.error
            // Needs both a non-null error and ERROR status. The error's content is ignored, and
            // the same string resource is returned every time.
            return if (error != null && resource.status == ResourceStatus.ERROR) {
                /*
                For now we display an hardcoded error message.
                   */
                R.string.map_layer_default_error
            } else {
                null
            }
        }
    }

    private object VisibleLayerMapper : Function<Resource<List<MapLayerItem>>, List<DisplayableMapLayer>> {
        override fun apply(resource: Resource<List<MapLayerItem>>): List<DisplayableMapLayer> {
            // Keeps items that are visible and have a filepath. For example, one hidden item, one
            // with a null path and one valid item give a single DisplayableMapLayer. The !! relies
            // on this filter.
            return resource.data?.filter { it.visible && it.filepath != null }?.map {
                DisplayableMapLayer(it.id, it.filepath!!, it.type, it.settings)
            } ?: emptyList()
        }
    }
}
