/*
 * Sets a received file path as the banner's image and persists the banner; bannerRef must be set
 * first, or the cast throws.
 */
package com.elvotia.core.sync

import com.elvotia.core.customisation.dao.BannerDAO
import com.elvotia.core.customisation.model.Banner

internal class BannerImageUpdater(var bannerRef: Banner?) : (String) -> Unit {

    override fun invoke(path: String) {
        val banner = bannerRef as Banner
        banner.image = path
        BannerDAO.getInstance().update(banner)
    }
}
