/*
 * Matches two map layer items by id, used when replaceItem swaps in an updated item.
 */
package com.elvotia.core.data.repositories

import com.elvotia.core.data.model.MapLayerItem

object MapLayerIdMatcher : (MapLayerItem, MapLayerItem) -> Boolean {
    override fun invoke(old: MapLayerItem, new: MapLayerItem) = old.id == new.id
}
