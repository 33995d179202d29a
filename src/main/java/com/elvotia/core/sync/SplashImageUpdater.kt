/*
 * Sets a received file path as the splash image and persists the splash; splashRef must be set
 * first, or the cast throws.
 */
package com.elvotia.core.sync

import com.elvotia.core.customisation.dao.SplashDAO
import com.elvotia.core.customisation.model.Splash

internal class SplashImageUpdater(
    var splashRef: Splash?
) : (String) -> Unit {

    override fun invoke(path: String) {
        val splash = splashRef as Splash
        splash.image = path
        SplashDAO.getInstance().update(splash)
    }
}
