// Stand-in for Koin 1.x (org.koin.dsl.context): the receiver of module { } that declares definitions.
package org.koin.dsl.context

import org.koin.core.BeanDefinition
import org.koin.core.KoinContext
import org.koin.core.Kind
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import kotlin.reflect.KClass

typealias Definition<T> = ParameterList.() -> T

class ModuleDefinition(val path: String, val koinContext: KoinContext) {

    fun <T : Any> declare(clazz: KClass<*>, name: String, kind: Kind, definition: Definition<T>, isViewModel: Boolean = false) {
        // Koin collects definitions in the module and loads them later; this stub declares each
        // into the context at once.
        koinContext.declare(BeanDefinition(name, clazz, kind, path, definition, isViewModel))
    }

    inline fun <reified T : Any> single(name: String = "", noinline definition: Definition<T>) =
        declare(T::class, name, Kind.SINGLE, definition)

    inline fun <reified T : Any> factory(name: String = "", noinline definition: Definition<T>) =
        declare(T::class, name, Kind.FACTORY, definition)

    inline fun <reified T : Any> get(name: String = "", noinline parameters: ParameterDefinition = emptyParameterDefinition()): T =
        koinContext.get(T::class, name, parameters)
}
