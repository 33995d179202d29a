/*
 * Callbacks for receiving the last location or a permission denial.
 */
package com.elvotia.core.common.location

import android.location.Location

interface DALocationListener {
    fun onLastLocationProvided(lastLocation: Location?)
    fun onLocationDenied(withNeverAskAgain: Boolean)
}
