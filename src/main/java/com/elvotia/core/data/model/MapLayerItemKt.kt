/*
 * Converts server map layer settings into MapLayerItemSettings, encoding opacity as a two-digit
 * alpha hex and stripping "#" from the colour.
 */
@file:JvmName("MapLayerItemKt")

package com.elvotia.core.data.model

import com.elvotia.air.api.models.DAAMapLayerSettings

fun convertMapLayerSettings(source: DAAMapLayerSettings) = MapLayerItemSettings(
    transparentHex = source.color?.opacity?.let {
        // Opacity 0.5 gives round(127.5) = 128, hex "80"; a single-digit result such as 5 is
        // padded to "05".
        val alpha = Math.round(it * 255)
        Integer.toHexString(alpha)
            .let { v -> // add a padding
                if (v.length == 1) {
                    "0$v"
                } else v
            }
    },
    baseHex = source.color?.hex?.removePrefix("#"),
    showFeatureOnClick = source.popup ?: false
)
