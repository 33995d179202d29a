/*
 * Implements the map layer calls over ElvotiaApi and sends the current vertical metier short name
 * from Settings with each request. The file call maps the raw response body to its byte stream.
 */
package com.elvotia.core.data.services

import com.elvotia.air.api.ElvotiaApi
import com.elvotia.air.api.models.DAAMapLayerArray
import com.elvotia.core.data.model.MapLayerItem
import com.elvotia.core.settings.Settings

import io.reactivex.Single
import io.reactivex.functions.Function

import java.io.InputStream

import okhttp3.ResponseBody

class RetrofitMapLayerServicesProxy : MapLayerServicesProxy {
    /**
     * Stateless mapper shared by every file call; the stream it returns reads straight from the
     * response body and does not buffer it.
     */
    private object ByteStreamMapper : Function<ResponseBody, InputStream> {
        override fun apply(responseBody: ResponseBody): InputStream {
            return responseBody.byteStream()
        }
    }

    override fun getMapLayers(): Single<DAAMapLayerArray> {
        return ElvotiaApi.getMapLayers(Settings.getInstance().verticalMetier.shortName)
    }

    /**
     * The item's id and file UUID are sent with the metier name to select which file's content
     * comes back.
     */
    override fun getMapLayerFile(item: MapLayerItem): Single<InputStream> {
        return ElvotiaApi.getMapLayerFileContent(
            Settings.getInstance().verticalMetier.shortName,
            item.id,
            item.fileUuid
        )
            .map(ByteStreamMapper)
    }
}
