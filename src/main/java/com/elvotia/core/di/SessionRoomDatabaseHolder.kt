/*
 * Koin definition that opens the session Room database and takes its name from the
 * SettingsRepository resolved from the Koin context.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.database.SessionRoomDatabase
import com.elvotia.core.data.repositories.SettingsRepository

import org.koin.android.ext.koin.androidContext
import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class SessionRoomDatabaseHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> SessionRoomDatabase {
    override fun invoke(parameterList: ParameterList): SessionRoomDatabase {
        val context = definition.androidContext()
        val settings = definition.koinContext.instanceResolver.resolve(
            InstanceRequest(
                "",
                SettingsRepository::class,
                parameters = emptyParameterDefinition()
            )
        ) as SettingsRepository
        // The name is read each time the database is built, so each build uses whatever session
        // database name the settings return at that moment.
        return SessionRoomDatabase.createDb(
            context,
            settings.getSessionDatabaseName()
        )
    }
}
