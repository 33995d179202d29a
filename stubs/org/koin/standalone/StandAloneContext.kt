// Stand-in for Koin 1.x (org.koin.standalone): the global context, KoinComponent and its get/inject.
package org.koin.standalone

import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.module.Module
import org.koin.log.Logger

object StandAloneContext {
    var koinContext: KoinContext = KoinContext()

    /** Loads [modules] into the global context. */
    fun startKoin(modules: List<Module>, logger: Logger? = null): KoinContext {
        logger?.let { koinContext.logger = it }
        modules.forEach { it(koinContext) }
        return koinContext
    }

    fun loadKoinModules(modules: List<Module>): KoinContext = startKoin(modules)

    fun stopKoin() = koinContext.close()
}

/** Marks a class that gets its dependencies from the global context. */
interface KoinComponent

inline fun <reified T : Any> KoinComponent.get(name: String = "", noinline parameters: ParameterDefinition = emptyParameterDefinition()): T =
    StandAloneContext.koinContext.get(T::class, name, parameters)

inline fun <reified T : Any> KoinComponent.inject(name: String = "", noinline parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> =
    lazy { StandAloneContext.koinContext.get(T::class, name, parameters) }

fun KoinComponent.release(path: String) = StandAloneContext.koinContext.release(path)
