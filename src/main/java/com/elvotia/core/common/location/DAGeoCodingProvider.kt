package com.elvotia.core.common.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.elvotia.core.common.application.BaseApplication
import com.google.android.gms.maps.model.LatLng

import timber.log.Timber

import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Provides a simple pair of methods to retrieve the address from a [LatLng] (Reverse geocoding)
 * or the [Address] from a String (Forward geocoding)
 */
object DAGeoCodingProvider {
    /**
     * Geocoder calls block on I/O, so they run on a cached pool off the main thread.
     */
    private val executor: Executor by lazy { Executors.newCachedThreadPool() }
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Built on first use from the application context rather than any caller's context.
     */
    private val geoCoder: Geocoder by lazy { Geocoder(context) }
    private val context: Context
        get() = BaseApplication.getInstance().applicationContext

    /**
     * Extract the address from the given [latLng] and pass it to [callback].
     *
     * @param latLng [LatLng] to be extracted as an [Address]
     * @param callback Callback method to receive the [Address] that can be null
     */
    fun retrieveAddressFromLocation(latLng: LatLng, callback: (Address?) -> Unit) {
        executor.execute(ReverseGeocodeTask(latLng, callback))
    }

    /**
     * Extract the address from the given [stringAddress] and pass it to [callback].
     *
     * @param stringAddress String representing the address to be extracted as an [Address]
     * @param callback Callback method to receive the [Address] that can be null
     */
    fun retrieveAddressFromName(stringAddress: String, callback: (Address?) -> Unit) {
        // Empty input answers null at once on the caller's thread, not through the main-thread
        // handler.
        if (TextUtils.isEmpty(stringAddress)) {
            callback(null)
            return
        }
        executor.execute(ForwardGeocodeTask(stringAddress, callback))
    }

    private class ReverseGeocodeTask(private val latLng: LatLng,
                                     private val callback: (Address?) -> Unit) : Runnable {
        override fun run() {
            val returnAddress = try {
                Timber.i("getAddressFrom($latLng.latitude, $latLng.longitude)")
                // Only one match is requested; an empty result throws on [0] and is reported as
                // null.
                geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1)[0]
            } catch (e: Exception) {
                Timber.w(e, "${e.javaClass.name} while retrieving from (${latLng.latitude}, ${latLng.longitude})")
                null
            }
            // The callback always runs on the main thread, with null after any failure.
            handler.post { callback(returnAddress) }
        }
    }

    private class ForwardGeocodeTask(private val stringAddress: String,
                                     private val callback: (Address?) -> Unit) : Runnable {
        override fun run() {
            var address: Address? = null

            try {
                // An empty result list throws IndexOutOfBoundsException, which is logged at debug
                // level as no match.
                address = geoCoder.getFromLocationName(stringAddress, 1)[0]
            } catch (e: IOException) {
                Timber.w(e, "${e.javaClass.name} while retrieving from ($stringAddress)")
            } catch (e: IndexOutOfBoundsException) {
                Timber.d(e, "No location found from ($stringAddress)")
            } catch (e: Exception) {
                Timber.w(e, " while DAGeoCodingProvider::retrieveAddressFromName")
            }

            handler.post { callback(address) }
        }
    }
}
