/*
 * Keeps app-level state read from stored preferences: the connected user's custom app, the list of
 * API server regions, and one-shot migration flags. Regions live in a preferences file that maps
 * server URL to display name. When regions are listed, the Asia and Europe build-config URLs are
 * merged in on top, so they always appear and override any stored name for the same URL. Each
 * region change runs its callback right after the change is queued. Each migrate function returns
 * true only on its first call, keyed by its own function name.
 */
package com.elvotia.core.data

import android.content.SharedPreferences
import com.elvotia.air.api.models.DAACustomApp
import com.elvotia.air.api.models.customAppFromJSON
import com.elvotia.core.R
import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.data.preferences.StorageUnit
import com.elvotia.core.settings.Settings

object AppDataRepository {
    fun getConnectedApp(): DAACustomApp? {
        val user = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)
        // Parses an empty JSON object when no connected user is found or the user has no custom
        // app.
        return customAppFromJSON(user?.customApp ?: "{}")
    }

    /**
     * Keys are server URLs and values are display names, so every value read back is expected to
     * be a String.
     */
    private val serverUrlPrefs: SharedPreferences = StorageUnit(BaseApplication.getInstance()).use("_da_server_urls")

    private fun getRegionsWithDefaults(): Map<String, String> {
        val europeDisplayName = BaseApplication.getInstance().getString(R.string.fragment_login_region_bottom_sheet_europe)
        val asiaDisplayName = BaseApplication.getInstance().getString(R.string.fragment_login_region_bottom_sheet_asia)
        // The stored entries are copied first and the defaults are put after them, so defaults
        // come last in iteration order unless their URL was already stored.
        return getStoredRegions().toMutableMap().apply {
            putAll(mapOf<String, String>(
                (DAConstants.getBuildConfigValue("DA_API_URL_ASIA") as String) to asiaDisplayName,
                (DAConstants.getBuildConfigValue("DA_API_URL_EUROPE") as String) to europeDisplayName
            ))
        }
    }

    fun getStoredRegions(): Map<String, String> {
        @Suppress("UNCHECKED_CAST")
        return serverUrlPrefs.all as Map<String, String>
    }

    /**
     * Falls back to the Europe display name when the current platform URL is neither stored nor a
     * default.
     */
    fun getCurrentRegionName(): String = getRegionsWithDefaults()[Settings.getInstance().platformURL]
        ?: BaseApplication.getInstance().getString(R.string.fragment_login_region_bottom_sheet_europe)

    fun createRegion(name: String, url: String, cb: () -> Unit) {
        // The URL is the key, so saving a second region with the same URL replaces its name.
        serverUrlPrefs.edit().putString(url, name).apply()
        cb()
    }

    fun selectRegion(url: String, cb: () -> Unit) {
        ApiDataRepository.setPlatformUrl(url)
        cb()
    }

    fun deleteRegionAt(position: Int, cb: () -> Unit) {
        // List index is position minus 2, so position 2 removes the first entry and position 3 the
        // second.
        val removedUrl = getRegionsWithDefaults().toList()[position - 2].first
        serverUrlPrefs.edit().remove(removedUrl).apply()
        cb()
    }

    // Returns true only the first time a given migration key is consumed.
    private fun consumeMigrationFlag(method: String?): Boolean {
        if (method == null) return false

        // The value is read with a default of true and then overwritten with false, so only the
        // first call for a key returns true.
        StorageUnit(BaseApplication.getInstance()).let { unit ->
            return unit.get(method, true, "_da_migrations").also {
                unit.set(method, false, "_da_migrations")
            }
        }
    }

    fun migrateLogoFilenamesFlag(): Boolean {
        // The key is the enclosing function's name, so renaming a migrate function makes its flag
        // read true again.
        return consumeMigrationFlag(object {}.javaClass.enclosingMethod?.name)
    }

    fun migrateListItemsFlag(): Boolean {
        return consumeMigrationFlag(object {}.javaClass.enclosingMethod?.name)
    }

    fun migrateSubmissionNumberDuplicates(): Boolean {
        return consumeMigrationFlag(object {}.javaClass.enclosingMethod?.name)
    }

    fun migrateForceStructuresAndListsSync(): Boolean {
        return consumeMigrationFlag(object {}.javaClass.enclosingMethod?.name)
    }

    fun migrateSavedOnServerAgain(): Boolean {
        return consumeMigrationFlag(object {}.javaClass.enclosingMethod?.name)
    }

    fun migrateStructureFieldAccessRightsFlag(): Boolean {
        return consumeMigrationFlag(object {}.javaClass.enclosingMethod?.name)
    }
}
