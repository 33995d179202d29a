package com.elvotia.core.data.model

import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.elvotia.air.api.models.DAAMapLayerItem
import java.util.Date

/**
 * Settings columns are embedded in this table.
 */
@Entity(tableName = "map_layers")
data class MapLayerItem(
    @PrimaryKey val id: Int,

    val name: String,
    val fileUuid: String,
    val type: MapLayerType,
    val createdAt: Date,
    val lastUpdate: Date,

    @Embedded val settings: MapLayerItemSettings,

    /** Filepath to cache file, is null if not downloaded yet */
    val filepath: String? = null,

    /** True if this layer is still activated on server side */
    val active: Boolean = true,

    /** Error code (if last error during download) */
    val errorCode: String? = null,

    /** Layer is currently visible on user's device */
    val visible: Boolean = false
) {
    /**
     * Download state starts empty: no cached file, no error, and hidden. Timestamps are read as
     * epoch milliseconds, and unrecognised file types become UNKNOWN.
     */
    constructor(source: DAAMapLayerItem): this(
        id = source.id,
        name = source.name,
        fileUuid = source.file.uuid,
        type = MapLayerType.fromApplicationType(source.file.type),
        createdAt = Date(source.created_at),
        lastUpdate = Date(source.updated_at),
        settings = convertMapLayerSettings(source.settings),
        filepath = null,
        active = source.active,
        errorCode = null,
        visible = false
    )
}
