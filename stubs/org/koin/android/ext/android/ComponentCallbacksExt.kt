// Stand-in for Koin 1.x (org.koin.android.ext.android): starting Koin from the Application.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.dsl.module.module
import org.koin.dsl.module.Module
import org.koin.log.Logger
import org.koin.standalone.StandAloneContext

/** Declares [androidContext] (as Application and Context), then loads [modules]. */
fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>, extraProperties: Map<String, Any> = HashMap(),
                                 loadPropertiesFromFile: Boolean = false, logger: Logger? = null) {
    val contextModule = module {
        if (androidContext is Application) single<Application> { androidContext }
        single<Context> { androidContext }
    }
    StandAloneContext.startKoin(listOf(contextModule) + modules, logger)
}
