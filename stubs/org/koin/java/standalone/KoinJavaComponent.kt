// Stand-in for Koin 1.x (org.koin.java.standalone): static access to the global context from Java.
package org.koin.java.standalone

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext

object KoinJavaComponent {
    @JvmStatic
    @JvmOverloads
    fun <T : Any> get(clazz: Class<T>, name: String = "", parameters: ParameterDefinition = emptyParameterDefinition()): T =
        StandAloneContext.koinContext.get(clazz.kotlin, name, parameters)

    @JvmStatic
    @JvmOverloads
    fun <T : Any> inject(clazz: Class<T>, name: String = "", parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> =
        lazy { get(clazz, name, parameters) }

    /** Drops the singletons of the modules under [path]. */
    @JvmStatic
    fun release(path: String) = StandAloneContext.koinContext.release(path)
}
