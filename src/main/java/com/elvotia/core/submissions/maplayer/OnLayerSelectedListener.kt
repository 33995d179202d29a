/*
 * Callback interface that reports a layer id and whether it was selected or deselected.
 */
package com.elvotia.core.submissions.maplayer

interface OnLayerSelectedListener {
    fun onLayerSelected(itemId: Int, selected: Boolean)
}
