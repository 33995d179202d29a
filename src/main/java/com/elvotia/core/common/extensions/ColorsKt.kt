/*
 * Treats a packed colour as dark when its weighted luminance is at most half.
 */
package com.elvotia.core.common.extensions

import android.graphics.Color
import android.support.annotation.ColorInt

fun @receiver:ColorInt Int.isColorDark(): Boolean {
    // Alpha is ignored. White gives 1 - 255/255 = 0, so false; black gives 1, so true.
    val darkness = 1 - (0.299 * Color.red(this) + 0.587 * Color.green(this) + 0.114 * Color.blue(this)) / 255
    return darkness >= 0.5
}
