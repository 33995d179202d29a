/*
 * Loads the map layer list into the repository's live data. It posts a pending state first, and
 * falls back to the database when nothing is held in memory. When refresh is set, it fetches the
 * remote list and reconciles it with the local one through syncMapLayers. It then posts the active
 * items as success and starts a download for each item that needs its file. On a remote failure it
 * posts an error status that keeps the last known items.
 */
package com.elvotia.core.data.repositories

import com.elvotia.air.api.models.DAAMapLayerArray
import com.elvotia.core.common.helpers.Resource
import com.elvotia.core.data.model.MapLayerItem
import timber.log.Timber

internal class MapLayerFetchTask(private val repository: MapLayerRepository,
                                private val refresh: Boolean) : Runnable {

    override fun run() {
        var localItems = repository.liveData.value?.data
        // Post pending data (updating)
        repository.liveData.postValue(Resource.pending(localItems))

        // The database is read only when memory holds no items, so a later run reuses the already
        // posted list.
        if (localItems == null) {
            // Retrieve a persistent copy in the database
            localItems = repository.itemDao.loadAll()
            // Post a pending status
            repository.liveData.postValue(Resource.pending(localItems))
        }

        if (refresh) {
            // Captured as a non-null list so that both callbacks work from the items known before
            // the request started.
            val currentItems: List<MapLayerItem> = localItems
            // Fetch the remote data
            val subsribeDisposable = repository.servicesProxy.getMapLayers().subscribe(
                    { response: DAAMapLayerArray ->
                        val remoteItems = response.map_layers.map { MapLayerItem(it) }
                        // Each active item comes paired with a download flag. The posted list
                        // drops the flags, and only flagged items go to updateMapLayerFile, after
                        // the list is posted.
                        val toDownload = repository.syncMapLayers(remoteItems, currentItems)
                        // Normalize output
                        val toLiveData = toDownload.map { it.first }
                        // Post the result
                        repository.liveData.postValue(Resource.success(toLiveData))
                        // Update map layers file
                        toDownload.filter{it.second}.map { it.first }.forEach { repository.updateMapLayerFile(it) }},
                    { throwable: Throwable ->
                        Timber.e(throwable, "Error while fetching map layer list (service /map_layers)")

                        val previousValue = repository.liveData.value
                        // The error message is the exception's simple class name. The data is
                        // whatever live data currently holds, or currentItems when it holds
                        // nothing.
                        repository.liveData.postValue(Resource.error(throwable.javaClass.simpleName, previousValue?.data ?: currentItems))
                    })
        } else {
            // Push the retrieved data
            repository.liveData.postValue(Resource.success(localItems))
        }
    }
}
