/*
 * Koin definition object that creates a new SettingsRepository with no arguments on each call and
 * ignores its parameters.
 */
package com.elvotia.core.di

import com.elvotia.core.data.repositories.SettingsRepository

import org.koin.core.parameter.ParameterList

private object SettingsRepositoryHolder : (ParameterList) -> SettingsRepository {
    override fun invoke(parameterList: ParameterList): SettingsRepository {
        return SettingsRepository()
    }
}
