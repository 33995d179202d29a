/*
 * Handles a failed map layer file download by logging the error with the item's id and file UUID,
 * then giving the repository a copy of the item marked with an error code.
 */
package com.elvotia.core.data.repositories

import com.elvotia.core.data.model.MapLayerItem

import io.reactivex.functions.Consumer

import timber.log.Timber

internal class MapLayerFetchErrorHandler(
    private val repository: MapLayerRepository,
    private val item: MapLayerItem
) :
    Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Timber.e(
            throwable,
            "Error while fetching map layer file with id -> ${item.id} and UUID -> ${item.fileUuid}"
        )
        // The error code is the exception's simple class name, so an IOException yields
        // "IOException".
        val newItem = item.copy(errorCode = throwable.javaClass.simpleName)
        repository.refreshWithNewItem(newItem)
    }
}
