/*
 * Location value as a DAAField subtype: all-nullable coordinates plus address parts, filled by
 * Moshi, where lat/lng map to latitude/longitude, or from a loose map.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAALocationField(@field:Json(name = "lat") val latitude: Double?,
                            @field:Json(name = "lng") val longitude: Double?,
                            val address: String?,
                            val streetNumber: String?,
                            val streetName: String?,
                            val postCode: String?,
                            val city: String?,
                            val country: String?,
                            val countryCode: String?): DAAField() {

    /**
     * Casts each entry by its key; a missing key yields null, but a value of another type, such as
     * an Int under "lat", throws ClassCastException.
     */
    constructor(map: Map<String, Any?>) : this(
        map["lat"] as Double?,
        map["lng"] as Double?,
        map["address"] as String?,
        map["streetNumber"] as String?,
        map["streetName"] as String?,
        map["postCode"] as String?,
        map["city"] as String?,
        map["country"] as String?,
        map["countryCode"] as String?
    )
}
