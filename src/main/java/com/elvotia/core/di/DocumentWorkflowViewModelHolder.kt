/*
 * Koin definition that builds a DocumentWorkflowViewModel, resolving its StructureRepository by
 * class from the module's Koin context with no parameters.
 */
package com.elvotia.core.di

import com.elvotia.core.data.repositories.StructureRepository
import com.elvotia.core.edition.document.DocumentWorkflowViewModel

import org.koin.core.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

private class DocumentWorkflowViewModelHolder(private val definition: ModuleDefinition) :
    (ParameterList) -> DocumentWorkflowViewModel {
    override fun invoke(parameterList: ParameterList): DocumentWorkflowViewModel {
        // The resolved instance is cast to StructureRepository, so a registration of another type
        // makes this throw ClassCastException when the view model is built.
        return DocumentWorkflowViewModel(
            definition.koinContext.instanceResolver.resolve(
                InstanceRequest(
                    "",
                    StructureRepository::class,
                    parameters = emptyParameterDefinition()
                )
            ) as StructureRepository
        )
    }
}
