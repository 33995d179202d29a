// Stand-in for Koin 1.x (org.koin.android.viewmodel.ext.koin): a view model definition written as a function.
package org.koin.android.viewmodel.ext.koin

import android.arch.lifecycle.ViewModel
import org.koin.core.Kind
import org.koin.dsl.context.Definition
import org.koin.dsl.context.ModuleDefinition

inline fun <reified T : ViewModel> ModuleDefinition.viewModel(name: String = "", noinline definition: Definition<T>) =
    declare(T::class, name, Kind.FACTORY, definition, isViewModel = true)
