// Stand-in for Koin 1.x (org.koin.experimental.builder): single/factory built from the type's first public constructor,
// each constructor argument resolved by its type.
package org.koin.experimental.builder

import org.koin.core.Kind
import org.koin.dsl.context.ModuleDefinition
import kotlin.reflect.KClass

inline fun <reified T : Any> ModuleDefinition.single(name: String = "") =
    declare(T::class, name, Kind.SINGLE, { create(T::class) })

inline fun <reified T : Any> ModuleDefinition.factory(name: String = "") =
    declare(T::class, name, Kind.FACTORY, { create(T::class) })

/** Builds [clazz] through its first public constructor, getting each argument from the context. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> ModuleDefinition.create(clazz: KClass<T>): T {
    val constructor = clazz.java.constructors.firstOrNull { !it.isSynthetic }
        ?: throw IllegalStateException("No public constructor for ${clazz.java.name}")
    val arguments = constructor.parameterTypes.map { koinContext.get(it.kotlin) }.toTypedArray()
    return constructor.newInstance(*arguments) as T
}
