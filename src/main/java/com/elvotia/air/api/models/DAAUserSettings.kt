/*
 * Holds a user's locale, pin and phone, each of which may be null.
 */
package com.elvotia.air.api.models

data class DAAUserSettings(
    val locale: String?,
    val pin: String?,
    val phone: String?
)
