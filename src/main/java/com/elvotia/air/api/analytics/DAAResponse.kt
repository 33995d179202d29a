/*
 * Turns an OkHttp Response into plain fields for analytics, wrapping its originating request as a
 * DAARequest. The caller supplies the already-read body text and buffer size, because this class
 * never reads the body.
 */
package com.elvotia.air.api.analytics

import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.Response

data class DAAResponse(private val response: Response, val body: String, val bufferSize: Long) {
    val request: DAARequest = DAARequest(response.request())
    val code: Int = response.code()
    val protocol: Protocol = response.protocol()
    val message: String = response.message()
    val headers: Headers = response.headers()
    val sentAt: Long = response.sentRequestAtMillis()
    val receivedAt: Long = response.receivedResponseAtMillis()
    /**
     * Falls back to -1 when there is no body, the same value OkHttp uses when the length is
     * unknown.
     */
    val contentLength: Long = response.body()?.contentLength() ?: -1L
    /**
     * String interpolation yields the text "null" when either the body or its content type is
     * missing.
     */
    val contentType: String = "${response.body()?.contentType()}"
}
