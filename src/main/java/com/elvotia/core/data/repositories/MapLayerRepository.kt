/*
 * Holds the map layer list as a live Resource and keeps it in step with the database, file storage
 * and remote service. By default, fetch tasks and selection changes run on a single-thread
 * executor, one at a time in submission order. Their results reach observers through postValue.
 * File downloads run on workerScheduler and are handed to MapLayerFileSaver and
 * MapLayerFetchErrorHandler together with the repository and the item.
 */
package com.elvotia.core.data.repositories

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.support.annotation.VisibleForTesting
import com.elvotia.core.common.extensions.replaceItem
import com.elvotia.core.common.helpers.Resource
import com.elvotia.core.data.dao.MapLayerItemDao
import com.elvotia.core.data.file.FileStorage
import com.elvotia.core.data.model.MapLayerItem
import com.elvotia.core.data.services.MapLayerServicesProxy
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class MapLayerRepository (internal val itemDao: MapLayerItemDao,
                               internal val fileStorage: FileStorage<MapLayerItem>,
                               internal val servicesProxy: MapLayerServicesProxy,
                               private val executor: Executor = Executors.newFixedThreadPool(1),
                               private val workerScheduler: Scheduler = Schedulers.io()) {

    /**
     * Shared by fetch tasks, selection changes and refreshWithNewItem. Its data is the in-memory
     * copy that MapLayerFetchTask prefers over the database.
     */
    internal val liveData = MutableLiveData<Resource<List<MapLayerItem>>>()

    fun getMapLayerLiveData(): LiveData<Resource<List<MapLayerItem>>> {
        // A local-only load starts only while no value has been set yet; remote data comes from
        // updateWithRemote.
        if (liveData.value == null) {
            executor.execute(MapLayerFetchTask(this, false))
        }
        return liveData
    }

    @VisibleForTesting
    fun pushDataForTest(items: List<MapLayerItem>) {
        // Uses setValue rather than postValue, so it must be called on the main thread.
        liveData.value = Resource.success(items)
    }

    fun setMapLayerSelected(id: Int, selected : Boolean) {
        // Posts nothing when the list is empty, the id is unknown or visibility already matches.
        // Otherwise it updates the database before posting the list with the item replaced.
        executor.execute {
            val items = liveData.value?.data
            var newItems : List<MapLayerItem>? = null
            if (items != null) {
                val item = items.firstOrNull { it.id == id } ?: return@execute

                if (item.visible != selected) {
                    val newItem = item.copy(visible = selected)
                    itemDao.update(newItem)
                    newItems = items.replaceItem(newItem, MapLayerIdMatcher)
                }
            }
            if (newItems != null)
                liveData.postValue(Resource.success(newItems))
        }
    }

    fun updateWithRemote() {
        executor.execute(MapLayerFetchTask(this, true))
    }


    // Returns the active items, each paired with whether its file has to be downloaded
    internal fun syncMapLayers(remoteItems: List<MapLayerItem>, localItems: List<MapLayerItem>): List<Pair<MapLayerItem, Boolean>> {
        // Example: local ids {1,2} and remote ids {2,3}. Item 1 is deleted with its file, item 2
        // is paired with its local copy, and item 3 is paired with null.
        val localItemsMap = localItems.associateBy { it.id }   // Map<Int, MapLayerItem>
        // Delete local data that are not in the remote list
        val toDelete = localItemsMap.filterKeys { id -> remoteItems.none { it.id == id } }  // Map<Int, MapLayerItem>
        for ((_, item) in toDelete) {
            itemDao.delete(item)
            fileStorage.deleteFile(item)
        }

        val itemsPairs = remoteItems.map {
            Pair(localItemsMap[it.id], it) }    // List<Pair<MapLayerItem?, MapLayerItem>

        // An item counts as outdated when the remote lastUpdate is newer. A missing local item
        // counts as time 0, so a new remote item is outdated whenever its time is positive. The
        // file must be downloaded again unless the local copy has a path, no errorCode and the
        // same fileUuid.
        val result = itemsPairs.map { (local, remote) ->
            val outdated = (local?.lastUpdate?.time ?: 0L) < remote.lastUpdate.time
            // The file is downloaded again when it is missing, in error or replaced
            val updatedFile = !(local?.filepath != null && local.errorCode == null && local.fileUuid == remote.fileUuid)
            // Example: local uuid A and remote uuid B. The old file is deleted here and the item
            // is flagged for download.
            if (local?.fileUuid != remote.fileUuid && local != null) {
                fileStorage.deleteFile(local)
            }
            var item = if (outdated) {
                // The stored path survives only when the local file is still valid; otherwise it
                // is cleared until a new download completes.
                val newItem = remote.copy(filepath = if (updatedFile || local == null) null else local.filepath)
                itemDao.insertOrUpdate(newItem)
                newItem
            } else {
                local ?: remote
            }
            // If the mapLayer has an error, we wish to retry during the next update
            if (item.errorCode != null) {
                // The errorCode is cleared on the returned copy only; the database row is not
                // written here.
                item = item.copy(errorCode = null)
            }
            Pair(item, updatedFile)
        }   // List<Pair<MapLayerItem, Boolean>

        // Inactive items stay stored but are left out, so they are neither posted nor downloaded.
        return result.filter { (layerItem, _) -> layerItem.active }
    }

    internal fun updateMapLayerFile(item: MapLayerItem) {
        // Both the download and its handling run on workerScheduler, off the executor thread.
        servicesProxy.getMapLayerFile(item)
                .observeOn(workerScheduler)
                .subscribeOn(workerScheduler)
                .subscribe(MapLayerFileSaver(this, item), MapLayerFetchErrorHandler(this, item))
    }

    internal fun refreshWithNewItem(item: MapLayerItem) {
        itemDao.insertOrUpdate(item)
        // The list is reloaded from the database after the write, so the posted list reflects
        // stored rows rather than a patched in-memory copy.
        val items = itemDao.loadAll()
        liveData.postValue(Resource.success(items))
    }

    companion object {
        @VisibleForTesting
        const val FILE_STORAGE_FAILED = "FILE_STORAGE_FAILED"
    }

}
