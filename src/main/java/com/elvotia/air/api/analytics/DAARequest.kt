/*
 * Turns an OkHttp Request into plain fields for analytics, reading the request body into a UTF-8
 * string once, at construction time.
 */
package com.elvotia.air.api.analytics

import okhttp3.Headers
import okhttp3.Request
import okio.Buffer

data class DAARequest(val request: Request) {
    val method: String = request.method()
    val url: String = request.url().url().toString()
    val isHttps: Boolean = request.isHttps()
    val headers: Headers = request.headers()
    /**
     * Stays empty when the request has no body; otherwise it holds the whole body, buffered in
     * memory and decoded as UTF-8.
     */
    var content: String = ""

    init {
        // Copy Request to keep original one untouched
        val copiedOne = request.newBuilder().build()

        // Get Body
        val buffer = Buffer()
        copiedOne.body()?.let { body ->
            body.writeTo(buffer)

            content = buffer.readUtf8()

            body.contentLength()

            "${body.contentType()}"
        }
    }
}
