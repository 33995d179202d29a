/*
 * Builds the session database file name from the current device id, giving one name per device.
 */
package com.elvotia.core.data.repositories

import com.elvotia.core.settings.Settings

open class SettingsRepository {

    open fun getSessionDatabaseName(): String {
        return "Room_${Settings.getInstance().deviceId}.db"
    }

}
