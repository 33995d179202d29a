/*
 * Koin definition that builds a MapLayerViewModel around the MapLayerRepository resolved by class
 * from the module's Koin context.
 */
package com.elvotia.core.di

import com.elvotia.core.data.repositories.MapLayerRepository
import com.elvotia.core.submissions.maplayer.MapLayerViewModel

import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

private class MapLayerViewModelHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> MapLayerViewModel {
    override fun invoke(parameterList: ParameterList): MapLayerViewModel {
        // The repository is resolved on every invoke, so the view model receives whatever instance
        // Koin returns for MapLayerRepository at that moment.
        return MapLayerViewModel(
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    MapLayerRepository::class,
                    parameters = emptyParameterDefinition()
                )
            ) as MapLayerRepository
        )
    }
}
