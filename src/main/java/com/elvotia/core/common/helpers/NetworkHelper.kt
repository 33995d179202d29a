/*
 * Reports connectivity through a callback: on Wi-Fi the answer comes from ElvotiaApi.isReachable,
 * otherwise from the network info's connected flag, and missing network info gives false.
 */
package com.elvotia.core.common.helpers

import android.net.ConnectivityManager
import com.elvotia.air.api.ElvotiaApi
import com.elvotia.core.data.DeviceDataRepository

object NetworkHelperKt {
    fun isConnected(cb: (Boolean) -> Unit) {
        DeviceDataRepository.networkInfo.let { networkInfo ->
            when {
                networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI -> ElvotiaApi.isReachable(cb)
                else -> cb(networkInfo?.isConnected ?: false)
            }
        }
    }
}
