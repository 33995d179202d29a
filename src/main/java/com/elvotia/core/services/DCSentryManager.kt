/*
 * Sets up the Sentry client and captures messages at a level derived from an Android Log priority.
 * init replaces any previous client and attaches a helper, so every event built by the stored
 * client passes through beforeSentryCapture. That step adds locale, network, device id and the
 * connected user's app custom settings. Lookups in the two SparseArrays return null for keys not
 * listed, so an unknown network type or priority yields a null tag or level.
 */
package com.elvotia.core.services

import android.app.Application
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.util.SparseArray

import com.elvotia.air.api.models.DAACustomAppSettingKeys
import com.elvotia.core.customisation.dao.AppDAO
import com.elvotia.core.data.DeviceDataRepository
import com.elvotia.core.data.EnvironmentRepository
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.settings.CustomSettingsDAO
import com.elvotia.core.settings.Settings

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.helper.EventBuilderHelper

import java.util.Date

object DCSentryManager {

    private val networkTypeNames: SparseArray<String> = SparseArray<String>(7).apply {
        append(ConnectivityManager.TYPE_BLUETOOTH, "Bluetooth")
        append(ConnectivityManager.TYPE_ETHERNET, "Ethernet")
        append(ConnectivityManager.TYPE_MOBILE, "Mobile")
        append(ConnectivityManager.TYPE_MOBILE_DUN, "Dun Mobile")
        // TYPE_VPN exists only from API 21, so older devices get no VPN name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            append(ConnectivityManager.TYPE_VPN, "VPN")
        }
        append(ConnectivityManager.TYPE_WIFI, "Wifi")
        append(ConnectivityManager.TYPE_WIMAX, "Wimax")
    }

    /**
     * VERBOSE and DEBUG both map to DEBUG, and ASSERT maps to FATAL; for example, Log.WARN (5)
     * becomes WARNING.
     */
    private val levelByPriority: SparseArray<Event.Level> = SparseArray<Event.Level>(6).apply {
        append(Log.VERBOSE, Event.Level.DEBUG)
        append(Log.DEBUG, Event.Level.DEBUG)
        append(Log.INFO, Event.Level.INFO)
        append(Log.WARN, Event.Level.WARNING)
        append(Log.ERROR, Event.Level.ERROR)
        append(Log.ASSERT, Event.Level.FATAL)
    }

    private object SentryBuilderHelper : EventBuilderHelper {
        override fun helpBuildingEvent(builder: EventBuilder?) {
            beforeSentryCapture(builder!!)
        }
    }

    private fun beforeSentryCapture(builder: EventBuilder) {
        // The build type tag is always "release"; it is not read from the build.
        builder.withTag("build.type", "release")
        builder.withTag("locale", DeviceDataRepository.languageTag)
        val networkInfo = DeviceDataRepository.networkInfo
        if (networkInfo != null) {
            val networkType = networkInfo.type
            val networkName = networkTypeNames.get(networkType)
            builder.withTag("network", networkName)
        }
        val deviceId = Settings.getInstance().deviceIdentifier
        builder.withTag("deviceId", deviceId)
        // add custom app settings as event extras
        val connectedLocalUser = LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)
        connectedLocalUser?.let { user ->
            val app = AppDAO.getInstance().findByPrimaryKey(user.appId)
            if (app != null) {
                for (key in DAACustomAppSettingKeys.keys) {
                    val customSettings = CustomSettingsDAO.getInstance().findSetting(app.id, key)
                    if (customSettings != null) {
                        builder.withExtra(key, customSettings.defaultValue)
                    }
                }
            }
        }
    }

    fun init(app: Application) {
        // Closing first lets a repeated call replace the existing client. The current environment
        // is read once here and passed as a query parameter.
        Sentry.close()
        Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.example/18?environment=${EnvironmentRepository.getEnvironment()}",
                AndroidSentryClientFactory(app))
        // The helper is added to the stored client created just above, so it applies only to
        // events captured after this point.
        Sentry.getStoredClient().addBuilderHelper(SentryBuilderHelper)

        DCAnalyticsManager.recordBreadcrumb("Init Sentry")
    }

    fun capture(message: String, priority: Int) {
        Sentry.capture(EventBuilder().withMessage(message)
                .withLevel(levelByPriority.get(priority))
                .withTimestamp(Date()))
    }

    /**
     * Capture an event to Sentry
     * @param message to be displayed in sentry issue view
     * @param priority ex : Log.INFO, Log.ERROR to define the issue level
     * @param culprit  is the class who cause raising the event
     * @param infos    in a custom key/values map to give details to DEV
     */
    fun capture(message: String,
                priority: Int,
                culprit: Any,
                infos: Map<String, String?>?) {

        val event = EventBuilder().withMessage(message)
                .withLevel(levelByPriority.get(priority))
                .withTimestamp(Date())
                .withTransaction(culprit.javaClass.name)
        // Each entry becomes an event extra, null values included. The culprit's runtime class
        // name is used as the transaction, so an Activity instance gives its fully qualified class
        // name.
        infos?.let { list ->
            list.map { event.withExtra(it.key, it.value) }
        }
        Sentry.capture(event)
    }
}
