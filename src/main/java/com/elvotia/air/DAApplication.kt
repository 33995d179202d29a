/*
 * Sets the account type, then runs the base application's startup in onCreate.
 */
package com.elvotia.air

import com.elvotia.core.common.application.BaseApplication

class DAApplication : BaseApplication() {
    override fun onCreate() {
        setAccountType("elvotia.com.daxiumair")

        super.onCreate()
    }
}
