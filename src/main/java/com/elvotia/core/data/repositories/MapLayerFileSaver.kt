/*
 * Saves a downloaded map layer stream through the repository's file storage, then gives the
 * repository an updated copy of the item that carries either the saved path or an error code.
 */
package com.elvotia.core.data.repositories

import com.elvotia.core.data.model.MapLayerItem

import io.reactivex.functions.Consumer

import java.io.InputStream

internal class MapLayerFileSaver(
    private val repository: MapLayerRepository,
    private val item: MapLayerItem
) :
    Consumer<InputStream> {
    override fun accept(`is`: InputStream) {
        val filePath = repository.fileStorage.saveFile(item, `is`)
        // A null path from saveFile means storage failed, so the item gets FILE_STORAGE_FAILED
        // instead of a path.
        val newItem = if (filePath == null) {
            item.copy(errorCode = "FILE_STORAGE_FAILED")
        } else {
            item.copy(filepath = filePath)
        }
        repository.refreshWithNewItem(newItem)
    }
}
