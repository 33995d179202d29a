/*
 * Callback interface that receives a clicked map feature, which may be null.
 */
package com.elvotia.core.submissions.maplayer

import com.google.maps.android.data.Feature

interface OnGeometricFormClickListener {
    fun onGeometricFormClicked(feature: Feature?)
}
