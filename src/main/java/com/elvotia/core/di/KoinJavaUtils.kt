/*
 * Gives Java callers static entry points into Koin: starting it with the app's modules, getting
 * lazily created ViewModels, and tearing down the session. initKoin must run first, because
 * getViewModel and releaseSession both depend on the started Koin context. releaseSession resolves
 * the session database from the global StandAloneContext, closes it, and only then releases the
 * session dependencies.
 */
package com.elvotia.core.di

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.ViewModel

import com.elvotia.core.data.dao.database.SessionRoomDatabase

import org.koin.android.ext.android.startKoin
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.log.EmptyLogger
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext

object KoinJavaUtils : KoinComponent {
    /**
     * Lazily gets a [ViewModel] of class [vmClass] for [lifecycleOwner],
     * telling Koin whether the owner is an [Activity].
     */
    @JvmStatic
    fun <T : ViewModel> getViewModel(
        lifecycleOwner: LifecycleOwner,
        vmClass: Class<T>
    ): Lazy<T> {
        return lifecycleOwner.viewModelByClass(lifecycleOwner is Activity, vmClass.kotlin)
    }


    /**
     * Call once from the Application at start-up. The five modules are passed in the listed order,
     * and Koin's logging is silenced with EmptyLogger.
     */
    @JvmStatic
    fun initKoin(application: Application) {
        application.startKoin(
            application,
            listOf(basicModule, sessionModule, userModule, mapLayerModule, submissionsModule),
            logger = EmptyLogger()
        )
    }

    /**
     * Closes the session database, then releases the session dependencies.
     */
    @JvmStatic
    fun releaseSession() {
        (StandAloneContext.koinContext.instanceResolver.resolve(
            InstanceRequest("", SessionRoomDatabase::class, parameters = emptyParameterDefinition())
        ) as SessionRoomDatabase).close()
        releaseSessionDependencies()
    }
}
