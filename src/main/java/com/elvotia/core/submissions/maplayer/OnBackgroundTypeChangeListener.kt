/*
 * Callback interface that reports a changed map background type as an int.
 */
package com.elvotia.core.submissions.maplayer

interface OnBackgroundTypeChangeListener {
    fun onMapBackgroundTypeChanged(mapType: Int)
}
