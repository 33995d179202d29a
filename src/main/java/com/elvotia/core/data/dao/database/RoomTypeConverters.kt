/*
 * Converts column values Room cannot store directly: int lists to comma text, dates to epoch
 * millis and map layer types to their enum names.
 */
package com.elvotia.core.data.dao.database

import android.arch.persistence.room.TypeConverter
import com.elvotia.core.data.model.MapLayerType
import java.util.Date

object RoomTypeConverters {

    /**
     * A null list and an empty list are both stored as "", and [1, 2, 3] is stored as "1,2,3".
     */
    @TypeConverter
    @JvmStatic
    fun fromIntListToString(list: List<Int>?) =
        if (list == null || list.isEmpty()) "" else list.joinToString(",")


    /**
     * "" reads back as an empty list; any piece that is not an integer makes toInt throw
     * NumberFormatException.
     */
    @TypeConverter
    @JvmStatic
    fun fromStringToIntList(string: String?) =
        if (string == null || string == "") emptyList()
        else string.split(",").map { it.toInt() }

    @TypeConverter
    @JvmStatic
    fun dateToLong(value: Date?) = value?.time

    @TypeConverter
    @JvmStatic
    fun longToDate(value: Long?) = value?.let { Date(it) }

    @TypeConverter
    @JvmStatic
    fun mapLayerTypeToString(value: MapLayerType?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no MapLayerType
     * constant.
     */
    @TypeConverter
    @JvmStatic
    fun stringToMapLayerType(value: String?): MapLayerType? =
        value?.let { MapLayerType.valueOf(it) }

}
