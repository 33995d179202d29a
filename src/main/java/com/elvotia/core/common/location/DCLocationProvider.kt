package com.elvotia.core.common.location

import android.arch.lifecycle.LiveData
import android.content.Context
import android.location.LocationManager

import com.elvotia.core.common.application.BaseApplication
import com.google.android.gms.location.LocationServices

/**
 * Shared provider of the user's last known location, as a [LiveData] of [LocationResponse]
 * built on the fused location provider of the application context.
 */
object DCLocationProvider {
    private val liveData: LastLocationLiveData by lazy {
        val context: Context = BaseApplication.getInstance().applicationContext
        LastLocationLiveData(LocationServices.getFusedLocationProviderClient(context),
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    val lastLocationLiveData: LiveData<LocationResponse>
        get() = liveData

    /**
     * Asks for the last known location again; observers of [lastLocationLiveData] get the result.
     */
    fun updateLastLocation() {
        liveData.refreshLastLocation()
    }
}
