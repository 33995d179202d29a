// Stand-in for Koin 1.x (org.koin.android.viewmodel.experimental.builder): a view model definition built from its constructor.
package org.koin.android.viewmodel.experimental.builder

import android.arch.lifecycle.ViewModel
import org.koin.core.Kind
import org.koin.dsl.context.ModuleDefinition
import org.koin.experimental.builder.create

inline fun <reified T : ViewModel> ModuleDefinition.viewModel(name: String = "") =
    declare(T::class, name, Kind.FACTORY, { create(T::class) }, isViewModel = true)
