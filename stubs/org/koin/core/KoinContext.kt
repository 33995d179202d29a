// Stand-in for Koin 1.x (org.koin.core): the container that holds definitions and hands out instances.
package org.koin.core

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.log.EmptyLogger
import org.koin.log.Logger
import kotlin.reflect.KClass

/** How a definition hands out instances. */
enum class Kind { SINGLE, FACTORY }

/** One declared way to build an instance of [primaryType], in the module [path]. */
class BeanDefinition<T : Any>(
    val name: String,
    val primaryType: KClass<*>,
    val kind: Kind,
    val path: String,
    val definition: (ParameterList) -> T,
    val isViewModel: Boolean = false
)

/** A scope argument as the resolve calls pass it (unused: module paths scope the singletons). */
class Scope(val id: String)

/** A request for an instance: optional name, its type, and its parameters. */
data class InstanceRequest(
    val name: String = "",
    val clazz: KClass<*>,
    val scope: Scope? = null,
    val parameters: ParameterDefinition
)

class NoBeanDefFoundException(msg: String) : RuntimeException(msg)

/** Finds the definition of a request and builds or reuses its instance. */
class InstanceResolver(private val context: KoinContext) {
    private val singles = HashMap<BeanDefinition<*>, Any>()

    fun resolve(request: InstanceRequest): Any {
        val definition = context.findDefinition(request.name, request.clazz)
        return when (definition.kind) {
            Kind.FACTORY -> definition.definition(request.parameters())
            Kind.SINGLE -> synchronized(singles) {
                singles[definition] ?: definition.definition(request.parameters()).also { singles[definition] = it }
            }
        }
    }

    /** Drops the singletons of the definitions in [path] and its sub-paths. */
    fun release(path: String) {
        synchronized(singles) {
            singles.keys.removeAll { it.path == path || it.path.startsWith("$path.") }
        }
    }

    fun clear() = synchronized(singles) { singles.clear() }
}

class KoinContext(var logger: Logger = EmptyLogger()) {
    val definitions = ArrayList<BeanDefinition<*>>()
    val instanceResolver = InstanceResolver(this)

    fun declare(definition: BeanDefinition<*>) {
        definitions.removeAll { it.name == definition.name && it.primaryType == definition.primaryType }
        definitions.add(definition)
    }

    fun findDefinition(name: String, clazz: KClass<*>): BeanDefinition<*> {
        val found = definitions.filter { it.primaryType == clazz && (name.isEmpty() || it.name == name) }
        return found.firstOrNull { it.name == name } ?: found.firstOrNull()
            ?: definitions.firstOrNull { (name.isEmpty() || it.name == name) && clazz.java.isAssignableFrom(it.primaryType.java) }
            ?: throw NoBeanDefFoundException("No definition found for '${clazz.java.name}'" + if (name.isNotEmpty()) " named '$name'" else "")
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(clazz: KClass<T>, name: String = "", parameters: ParameterDefinition = emptyParameterDefinition()): T =
        instanceResolver.resolve(InstanceRequest(name, clazz, parameters = parameters)) as T

    inline fun <reified T : Any> get(name: String = "", noinline parameters: ParameterDefinition = emptyParameterDefinition()): T =
        get(T::class, name, parameters)

    fun release(path: String) = instanceResolver.release(path)

    fun close() {
        instanceResolver.clear()
        definitions.clear()
    }
}
