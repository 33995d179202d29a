/*
 * Converts DAACustomApp to and from JSON text through DAAConstants.moshi; parsing returns null
 * when the input is the JSON literal null.
 */
@file:JvmName("DAACustomAppKt")

package com.elvotia.air.api.models

import com.elvotia.air.api.DAAConstants

fun customAppFromJSON(string: String) : DAACustomApp? {
    return DAAConstants.moshi.adapter(DAACustomApp::class.java).fromJson(string)
}

fun DAACustomApp.toJSON() : String {
    return DAAConstants.moshi.adapter(DAACustomApp::class.java).toJson(this)
}
