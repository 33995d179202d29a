/*
 * Moshi adapter that turns an items value into DAAItems and writes it back out as a plain map.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class DAAItemsAdapter {
    @FromJson
    fun fromJson(items: Any): DAAItems =
        if (items is List<*>) DAAItems(emptyMap()) else DAAItems(items as Map<String, Any>)

    @ToJson
    fun toJson(items: DAAItems): Map<String, Any?> {
        val map: MutableMap<String, Any?> = mutableMapOf()
        items.map?.keys?.forEach {
            map[it] = items.map[it]
        }
        return map
    }
}
