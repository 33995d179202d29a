/*
 * Koin definition object that creates a new RetrofitMapLayerServicesProxy on each call; the proxy
 * keeps no per-instance state, and the parameters are unused.
 */
package com.elvotia.core.di

import com.elvotia.core.data.services.RetrofitMapLayerServicesProxy

import org.koin.core.parameter.ParameterList

internal object MapLayerServicesProxyHolder : (ParameterList) -> RetrofitMapLayerServicesProxy {
    override fun invoke(parameterList: ParameterList): RetrofitMapLayerServicesProxy {
        return RetrofitMapLayerServicesProxy()
    }
}
