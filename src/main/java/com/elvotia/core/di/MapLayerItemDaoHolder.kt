/*
 * Koin definition that supplies the map layer item DAO by resolving the SessionRoomDatabase from
 * the Koin context and reading its mapLayerItemDao property.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.MapLayerItemDao
import com.elvotia.core.data.dao.database.SessionRoomDatabase

import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class MapLayerItemDaoHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> MapLayerItemDao {
    override fun invoke(parameterList: ParameterList): MapLayerItemDao {
        // The DAO belongs to the database instance that is resolved at that moment, so it is bound
        // to that instance's lifetime.
        return (definition.koinContext.instanceResolver.resolve(
            InstanceRequest(
                "",
                SessionRoomDatabase::class,
                parameters = emptyParameterDefinition()
            )
        ) as SessionRoomDatabase).mapLayerItemDao
    }
}
