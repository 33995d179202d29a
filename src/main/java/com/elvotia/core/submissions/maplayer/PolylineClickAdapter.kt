package com.elvotia.core.submissions.maplayer

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Polyline

/**
 * Adapter wrapper used to easily be able to register a Polyline Click Listener somewhere and forwards the
 * click event to the given callback
 */
class PolylineClickAdapter(
        private val callback: (Polyline) -> Unit
) : GoogleMap.OnPolylineClickListener {

    /**
     * Every polyline click is passed straight to the callback, with no filtering.
     */
    override fun onPolylineClick(polyline: Polyline) = callback(polyline)
}
