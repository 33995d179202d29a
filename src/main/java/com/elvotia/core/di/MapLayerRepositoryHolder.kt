/*
 * Koin definition that assembles a MapLayerRepository from three resolved dependencies: the item
 * DAO, the file storage and the remote services proxy. Each one is looked up by class in the Koin
 * context with no parameters and cast to the type the constructor needs.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.MapLayerItemDao
import com.elvotia.core.data.file.FileStorage
import com.elvotia.core.data.model.MapLayerItem
import com.elvotia.core.data.repositories.MapLayerRepository
import com.elvotia.core.data.services.MapLayerServicesProxy

import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class MapLayerRepositoryHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> MapLayerRepository {
    override fun invoke(parameterList: ParameterList): MapLayerRepository {
        // FileStorage is looked up by its raw class, so the cast to FileStorage<MapLayerItem>
        // cannot check the item type, and whatever is registered for FileStorage must handle
        // MapLayerItem values.
        return MapLayerRepository(
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    MapLayerItemDao::class,
                    parameters = emptyParameterDefinition()
                )
            ) as MapLayerItemDao,
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    FileStorage::class,
                    parameters = emptyParameterDefinition()
                )
            ) as FileStorage<MapLayerItem>,
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    MapLayerServicesProxy::class,
                    parameters = emptyParameterDefinition()
                )
            ) as MapLayerServicesProxy
        )
    }
}
