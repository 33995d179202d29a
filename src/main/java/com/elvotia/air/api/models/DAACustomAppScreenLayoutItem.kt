/*
 * Gives one layout item's position and size as integer x, y, width and height.
 */
package com.elvotia.air.api.models

import java.io.Serializable

data class DAACustomAppScreenLayoutItem(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
): Serializable
