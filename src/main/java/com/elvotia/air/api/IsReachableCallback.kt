package com.elvotia.air.api

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answers the captive portal probe: reachable only when the check URL answers 204; any other answer
 * means a captive portal intercepted it, and a failed request means no connection.
 */
internal class IsReachableCallback(private val cb: (Boolean) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        cb(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { cb(it.code() == 204) }
    }
}
