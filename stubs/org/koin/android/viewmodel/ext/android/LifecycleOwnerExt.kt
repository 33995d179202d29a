// Stand-in for Koin 1.x (org.koin.android.viewmodel.ext.android): view models from Koin definitions,
// kept by the Activity's or Fragment's ViewModelStore.
package org.koin.android.viewmodel.ext.android

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext
import kotlin.reflect.KClass

/** Lazily gets the [clazz] view model of this owner (of its activity when [fromActivity]). */
fun <T : ViewModel> LifecycleOwner.viewModelByClass(fromActivity: Boolean, clazz: KClass<T>, key: String? = null, name: String? = null,
                                                     module: String? = null, parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> =
    lazy { getViewModelByClass(fromActivity, clazz, key, name, parameters) }

fun <T : ViewModel> LifecycleOwner.getViewModelByClass(fromActivity: Boolean, clazz: KClass<T>, key: String? = null, name: String? = null,
                                                        parameters: ParameterDefinition = emptyParameterDefinition()): T {
    val factory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
            modelClass.cast(StandAloneContext.koinContext.get(clazz, name ?: "", parameters))!!
    }
    val owner = this
    val provider = when {
        owner is Fragment && fromActivity -> ViewModelProviders.of(owner.requireActivity(), factory)
        owner is Fragment -> ViewModelProviders.of(owner, factory)
        owner is FragmentActivity -> ViewModelProviders.of(owner, factory)
        else -> throw IllegalStateException("Can't get a ViewModel for $owner")
    }
    return if (key != null) provider.get(key, clazz.java) else provider.get(clazz.java)
}
