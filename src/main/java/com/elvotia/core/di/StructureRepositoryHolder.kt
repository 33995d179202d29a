/*
 * Koin definition object that builds a StructureRepository around the StructureDAO singleton on
 * each call; its parameter list is not used.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.repositories.StructureRepository

import org.koin.core.parameter.ParameterList

internal object StructureRepositoryHolder : (ParameterList) -> StructureRepository {
    override fun invoke(parameterList: ParameterList): StructureRepository {
        return StructureRepository(StructureDAO.getInstance())
    }
}
