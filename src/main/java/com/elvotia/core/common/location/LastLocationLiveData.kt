/*
 * Publishes the device location as LocationResponse values: refreshLastLocation checks that a GPS
 * or network provider is on, asks the fused provider for its cached fix, and falls back to
 * repeated updates. Updates also run while observers are active and stop when none remain.
 */
package com.elvotia.core.common.location

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import android.location.LocationManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

import timber.log.Timber

/**
 * LiveData subclass handling retrieval the last known location of the user
 */
internal class LastLocationLiveData(private val locationProvider: FusedLocationProviderClient, private val locationManager: LocationManager) : MutableLiveData<LocationResponse>() {
    /**
     * The same instance is registered and removed, so onInactive unregisters what
     * startLocationUpdates added.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A null result still publishes SUCCESS with a null location.
            value = LocationResponse(LocationStatus.SUCCESS, locationResult?.lastLocation)
        }
    }

    /**
     * Check if one of the providers we're interested in is available (network or Gps)
     * and querying the last known position
     */
    fun refreshLastLocation() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                // Set before the asynchronous request, so observers see PENDING until the listener
                // runs.
                value = LocationResponse(LocationStatus.PENDING)
                locationProvider.lastLocation.addOnCompleteListener {
                    // A successful task may still have a null result when nothing is cached; that
                    // case starts live updates.
                    if (it.isSuccessful && it.result != null) {
                        value = LocationResponse(LocationStatus.SUCCESS, it.result)
                    } else {
                        // Register for location update if the last known position is not available
                        startLocationUpdates()
                    }
                }
            } catch (e: SecurityException) {
                Timber.e(e, "SHOULD NOT HAPPEN: missing ACCESS_FINE_LOCATION permission")
            }
        } else {
            val status = LocationStatus.MISSING_LOCATION_PROVIDER
            // Avoids republishing the same status on repeated refreshes.
            if (value?.locationStatus != status) {
                value = LocationResponse(status)
            }
        }
    }

    /**
     * Start listening for location callback
     */
    @SuppressLint("MissingPermission")
    @Throws(SecurityException::class)
    private fun startLocationUpdates() {
        // Intervals are in milliseconds: about every 10 s, and never faster than every 5 s.
        val locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 10000
            fastestInterval = 5000
        }

        locationProvider.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    /**
     * Starts updates on activation even if refreshLastLocation was never called.
     */
    override fun onActive() {
        startLocationUpdates()
    }

    override fun onInactive() {
        locationProvider.removeLocationUpdates(locationCallback)
    }
}
