/*
 * Callback interface whose single method, with no arguments, signals that a layer has loaded.
 */
package com.elvotia.core.submissions.maplayer

interface OnDALayerLoadingListener {
    fun onDALayerLoaded()
}
