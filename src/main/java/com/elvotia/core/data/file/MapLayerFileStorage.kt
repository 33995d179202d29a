/*
 * Keeps map layer files in the "maplayer" folder, each one named by the layer's fileUuid.
 */
package com.elvotia.core.data.file

import android.content.Context
import com.elvotia.core.data.model.MapLayerItem

class MapLayerFileStorage(context: Context) : FileStorage<MapLayerItem>(context, "maplayer") {
    override fun getFilename(item: MapLayerItem): String {
        return item.fileUuid
    }
}
