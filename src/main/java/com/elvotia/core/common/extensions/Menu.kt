/*
 * Replaces the icon of the menu item with the given id with an Iconify icon in the app icon color
 * at action-bar size.
 */
package com.elvotia.core.common.extensions

import android.content.Context
import android.view.Menu
import com.elvotia.core.R
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.IconDrawable

fun Menu.setIcon(context: Context, resourceId: Int, icon: Icon) {
    findItem(resourceId).apply {
        setIcon(IconDrawable(context, icon)
            .colorRes(R.color.app_icon_color)
            .actionBarSize())
    }
}
