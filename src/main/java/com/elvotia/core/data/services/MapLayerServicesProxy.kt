/*
 * Declares the two remote map layer calls: one fetches the layer list and one fetches a single
 * layer's file as a stream, each returned as an RxJava Single.
 */
package com.elvotia.core.data.services

import com.elvotia.air.api.models.DAAMapLayerArray
import com.elvotia.core.data.model.MapLayerItem

import io.reactivex.Single

import java.io.InputStream

interface MapLayerServicesProxy {
    fun getMapLayers(): Single<DAAMapLayerArray>
    fun getMapLayerFile(item: MapLayerItem): Single<InputStream>
}
