/*
 * Turns a FontAwesome key written with dashes into a white, action-bar-sized icon drawable, or
 * null when no icon matches.
 */
package com.elvotia.core.common.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import timber.log.Timber

fun getDrawableFromFontAwesomeKey(context: Context, key: String): Drawable? {
    return try {
        // Dashes become underscores, so "fa-user" looks up fa_user; valueOf throws for an unknown
        // name, which the catch below logs and turns into null.
        val iconValue = FontAwesomeIcons.valueOf(key.replace("-", "_"))
        IconDrawable(context, iconValue)
                .colorRes(android.R.color.white)
                .actionBarSize()
    } catch (e: Exception) {
        Timber.e(e, "Unknown FontAwesome value: $key")
        null
    }
}
