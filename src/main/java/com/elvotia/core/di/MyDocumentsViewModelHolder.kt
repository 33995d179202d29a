/*
 * Koin definition that builds a MyDocumentsViewModel from two repositories resolved from the Koin
 * context, plus the Settings singleton and the app resources taken from the module's Android
 * context.
 */
package com.elvotia.core.di

import com.elvotia.core.data.repositories.DocumentRepository
import com.elvotia.core.data.repositories.StructureRepository
import com.elvotia.core.settings.Settings
import com.elvotia.core.submissions.MyDocumentsViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class MyDocumentsViewModelHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> MyDocumentsViewModel {
    override fun invoke(parameterList: ParameterList): MyDocumentsViewModel {
        // Arguments follow the constructor's order: document repository, structure repository,
        // settings, resources. Both repositories are looked up by class with no parameters, and
        // each cast throws ClassCastException if the registered instance has another type.
        return MyDocumentsViewModel(
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    DocumentRepository::class,
                    parameters = emptyParameterDefinition()
                )
            ) as DocumentRepository,
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    StructureRepository::class,
                    parameters = emptyParameterDefinition()
                )
            ) as StructureRepository,
            Settings.getInstance(),
            definition.androidContext().resources
        )
    }
}
