/*
 * Moshi adapter that builds DAAVerticalSettings from a raw decoded JSON value, with absent or null
 * keys becoming empty strings.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAAVerticalSettingsAdapter {

    @FromJson fun fromJson(settings: Any): DAAVerticalSettings {
        // Any JSON array, empty or not, yields settings that are all empty strings.
        return if (settings is List<*>) {
            DAAVerticalSettings("", "", "", "")
        } else {
            // Any value that is neither a list nor a map makes this cast throw ClassCastException,
            // as does a non-string value under any of the four keys.
            val settingsMap = settings as Map<*, *>
            DAAVerticalSettings(
                    icon = (settingsMap["icon"] as String?).orEmpty(),
                    logo = (settingsMap["logo"] as String?).orEmpty(),
                    tzdata = (settingsMap["tzdata"] as String?).orEmpty(),
                    background = (settingsMap["background"] as String?).orEmpty()
            )
        }
    }
}
