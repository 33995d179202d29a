/*
 * Koin definition that builds an EventStorage from the module's Android context and from the
 * device id read from the Settings singleton at creation time.
 */
package com.elvotia.core.di

import com.elvotia.core.data.preferences.EventStorage
import com.elvotia.core.settings.Settings

import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class EventStorageHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> EventStorage {
    override fun invoke(parameterList: ParameterList): EventStorage {
        return EventStorage(definition.androidContext(), Settings.getInstance().deviceId)
    }
}
