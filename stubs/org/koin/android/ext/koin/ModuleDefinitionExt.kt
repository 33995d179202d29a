// Stand-in for Koin 1.x (org.koin.android.ext.koin): the Android context declared at start.
package org.koin.android.ext.koin

import android.content.Context
import org.koin.dsl.context.ModuleDefinition

fun ModuleDefinition.androidContext(): Context = get()

fun ModuleDefinition.androidApplication(): android.app.Application = get()
