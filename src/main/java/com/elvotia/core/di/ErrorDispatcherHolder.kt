/*
 * Koin definition function that creates a new ErrorDispatcher each time it is invoked and ignores
 * its parameters.
 */
package com.elvotia.core.di

import com.elvotia.core.api.exception.ErrorDispatcher

import org.koin.core.parameter.ParameterList

private object ErrorDispatcherHolder : (ParameterList) -> ErrorDispatcher {
    override fun invoke(parameterList: ParameterList): ErrorDispatcher {
        return ErrorDispatcher()
    }
}
