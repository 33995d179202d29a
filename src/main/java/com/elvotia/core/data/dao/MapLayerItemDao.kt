/*
 * Room DAO for map layer rows: inherits insert, update and delete, and adds a full read ordered by
 * createdAt.
 */
package com.elvotia.core.data.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query
import com.elvotia.core.data.dao.database.RoomBaseDao
import com.elvotia.core.data.model.MapLayerItem

@Dao
interface MapLayerItemDao : RoomBaseDao<MapLayerItem> {

    @Query("SELECT * FROM map_layers ORDER BY createdAt")
    fun loadAll(): List<MapLayerItem>

}
