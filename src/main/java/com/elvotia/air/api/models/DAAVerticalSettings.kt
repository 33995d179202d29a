/*
 * Groups the four non-null string settings of a vertical: icon, logo, tzdata and background.
 */
package com.elvotia.air.api.models

import java.io.Serializable

data class DAAVerticalSettings(
        val icon: String,
        val logo: String,
        val tzdata: String,
        val background: String
) : Serializable
