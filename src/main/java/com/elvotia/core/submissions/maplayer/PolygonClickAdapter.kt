package com.elvotia.core.submissions.maplayer

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Polygon

/**
 * Adapter wrapper used to easily be able to register a Polygon Click Listener somewhere and forwards the
 * click event to the given callback
 */
class PolygonClickAdapter(
    private val callback: (Polygon) -> Unit
) : GoogleMap.OnPolygonClickListener {

    /**
     * Every polygon click is passed straight to the callback, with no filtering.
     */
    override fun onPolygonClick(polygon: Polygon) = callback(polygon)
}
