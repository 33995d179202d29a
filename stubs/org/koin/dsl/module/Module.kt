// Stand-in for Koin 1.x (org.koin.dsl.module): module { } declares definitions under a path.
package org.koin.dsl.module

import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition

/** A module: loads its definitions into a context. */
typealias Module = (KoinContext) -> ModuleDefinition

/** [path] scopes the module's singletons ("a.b" lies under "a"). */
fun module(path: String = "", definition: ModuleDefinition.() -> Unit): Module =
    { koinContext -> ModuleDefinition(path, koinContext).apply(definition) }
