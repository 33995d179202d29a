/*
 * Koin definition that builds a MapLayerFileStorage, resolving the Android Context by class
 * through the Koin instance resolver rather than through androidContext().
 */
package com.elvotia.core.di

import android.content.Context

import com.elvotia.core.data.file.MapLayerFileStorage

import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class FileStorageHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> MapLayerFileStorage {
    override fun invoke(parameterList: ParameterList): MapLayerFileStorage {
        // A Context must be registered in the loaded modules, and the cast fails if the instance
        // resolved for Context has another type.
        return MapLayerFileStorage(
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    Context::class,
                    parameters = emptyParameterDefinition()
                )
            ) as Context
        )
    }
}
