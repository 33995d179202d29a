/*
 * Builds the region entries shown in DCLoginBottomSheetFragment and forwards removal and selection
 * of a region to the data repositories. Those repositories report completion through the supplied
 * callback.
 */
package com.elvotia.core.login.startup

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import com.elvotia.core.R
import com.elvotia.core.common.DAConstants
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.AppDataRepository

class DCLoginBottomSheetViewModel(private val app: Application) : AndroidViewModel(app) {

    fun createRegionsList() : MutableList<DCLoginBottomSheetFragment.Region> {

        // Order is fixed: two built-in regions with URLs from build config, then stored ones, then
        // a last entry with no URL.
        var regions = mutableListOf(
            DCLoginBottomSheetFragment.Region(
                name = app.getString(R.string.fragment_login_region_bottom_sheet_europe),
                icon = "md-place",
                url = DAConstants.getBuildConfigValue("DA_API_URL_EUROPE") as String
            ),
            DCLoginBottomSheetFragment.Region(
                name = app.getString(R.string.fragment_login_region_bottom_sheet_asia),
                icon = "md-place",
                url = DAConstants.getBuildConfigValue("DA_API_URL_ASIA") as String
            )
        )
        // Stored regions map URL (key) to display name (value) and are the only deletable entries;
        // with one stored region it sits at index 2 and the last entry at 3.
        AppDataRepository.getStoredRegions().forEach {
            regions.add(
                DCLoginBottomSheetFragment.Region(
                    name = it.value,
                    icon = "md-turned-in",
                    url = it.key,
                    isDeletable = true
                )
            )
        }
        regions.add(
            DCLoginBottomSheetFragment.Region(
                name = app.getString(R.string.fragment_login_region_bottom_sheet_use_code),
                icon = "md-work"
            )
        )
        return regions
    }

    fun removeRegion(
        position: Int,
        cb: () -> Unit
    ) {
        AppDataRepository.deleteRegionAt(position, cb)
    }

    fun selectRegion(
        url: String,
        cb: () -> Unit
    ) {
        // The platform URL is set before the selection is stored, so it is already changed by the
        // time cb can run.
        ApiDataRepository.setPlatformUrl(url)
        AppDataRepository.selectRegion(url, cb)
    }
}
