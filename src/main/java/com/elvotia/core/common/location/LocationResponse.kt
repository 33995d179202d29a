/*
 * Pairs a LocationStatus with a Location, which defaults to null.
 */
package com.elvotia.core.common.location

import android.location.Location

data class LocationResponse(val locationStatus: LocationStatus, val location: Location? = null)
