/*
 * Koin definition function that builds a DocumentRepository around the DocumentDAO singleton and
 * ignores its parameter list.
 */
package com.elvotia.core.di

import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.repositories.DocumentRepository

import org.koin.core.parameter.ParameterList

internal object DocumentRepositoryHolder : (ParameterList) -> DocumentRepository {
    override fun invoke(parameterList: ParameterList): DocumentRepository {
        return DocumentRepository(DocumentDAO.getInstance())
    }
}
