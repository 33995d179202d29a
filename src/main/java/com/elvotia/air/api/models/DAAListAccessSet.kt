/*
 * Carries the selectable list ids and the server time, plus a rootId that @Transient keeps out of
 * serialization.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.Json

data class DAAListAccessSet(
    @field:Json(name = "selectable_ids") val selectableIds: List<Long>,
    @field:Json(name = "server_time") val serverTime: Long,
    @Transient var rootId: Long
) {
    /**
     * The no-argument form gives an empty id list and zeros.
     */
    constructor() : this(emptyList(), 0L, 0L)
}
