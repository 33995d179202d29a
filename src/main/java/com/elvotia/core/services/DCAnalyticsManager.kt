package com.elvotia.core.services

import android.text.TextUtils

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.elvotia.air.events.ElvotiaAirEvents
import com.elvotia.core.common.DAConstants
import com.elvotia.core.customisation.dao.AppDAO
import com.elvotia.core.data.localuser.LocalUserDAO
import com.elvotia.core.settings.Settings

import io.sentry.Sentry
import io.sentry.context.Context
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import io.sentry.event.UserBuilder

/**
 * Regroup every analytics
 */
object DCAnalyticsManager {

    /*** Events ***/
    const val ANALYTICS_USE_GEOLOC_V2_MODEL = "ANALYTICS_USE_GEOLOC_V2_MODEL"
    const val ANALYTICS_GOOGLE_MAPS_CREATED = "ANALYTICS_GOOGLE_MAPS_CREATED"
    const val ANALYTICS_SYNC_TASKS = "ANALYTICS_SYNC_TASKS"
    const val ANALYTICS_JSON_EXPORT = "ANALYTICS_JSON_EXPORT"
    const val ANALYTICS_JSON_IMPORT = "ANALYTICS_JSON_IMPORT"

    /** Build version used for analytics */
    private val buildVersion: String = "${DAConstants.getBuildConfigValue("VERSION_NAME").toString()} (${DAConstants.getBuildConfigValue("VERSION_CODE")})"

    private fun logCustomEvent(name: String, data: Map<String, String>) {
        val answerEvent = CustomEvent(name)
        // Every key comes from the map itself, so each lookup returns a value.
        data.keys.forEach { key ->
            answerEvent.putCustomAttribute(key, data[key])
        }
        Answers.getInstance().logCustom(answerEvent)
    }

    /**
     * Record a breadcrumb in Sentry
     *
     * @param message Log message
     * @param category Category of log
     * @param level Level of log
     *
     * @see BreadcrumbCategory
     * @see Breadcrumb.Level
     */
    fun recordBreadcrumb(message: String, category: BreadcrumbCategory = BreadcrumbCategory.GENERIC,
                         level: Breadcrumb.Level = Breadcrumb.Level.INFO) {
        val context: Context = Sentry.getContext()
        val builder = BreadcrumbBuilder()
        // The enum constant name is the category string Sentry receives, so renaming a constant
        // changes recorded data.
        builder.setCategory(category.name)
        builder.setMessage(message)
        builder.setLevel(level)
        // This `when` is an expression over the enum, so adding a category without a branch stops
        // compilation.
        builder.setType(when (category) {
            BreadcrumbCategory.GENERIC -> Breadcrumb.Type.DEFAULT
            BreadcrumbCategory.HTTP -> Breadcrumb.Type.DEFAULT
            BreadcrumbCategory.LOGIN -> Breadcrumb.Type.DEFAULT
            BreadcrumbCategory.NAVIGATION -> Breadcrumb.Type.NAVIGATION
        })
        context.recordBreadcrumb(builder.build())
    }

    /**
     * Send custom event to Answers
     *
     * @param eventKey Event key tag (custom analytics key must be set in this class in the same manner than other analytics keys)
     * @param params Parameters of event
     */
    fun sendEvent(eventKey: String, vararg params: String) {
        // Keys without a branch here are ignored without any event being sent, so a new key needs
        // its own branch.
        when(eventKey){
            ANALYTICS_USE_GEOLOC_V2_MODEL -> {
                // No event is sent when the connected user has no local record.
                LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)?.let { user ->
                    logCustomEvent("Use Geolocation v2 model", mapOf("User" to user.email,
                        "Vertical métier" to Settings.getInstance().getVerticalMetier().shortName,
                        "Platform" to Settings.getInstance().platformURL, "Elvotia-Air version" to buildVersion))
                }
            }
            ANALYTICS_GOOGLE_MAPS_CREATED -> {
                // The caller must pass the origin as the first param; calling with no params
                // throws before anything is logged.
                LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)?.let { user ->
                    logCustomEvent("Google Maps created", mapOf("Origin" to params[0],
                        "User" to user.elvotiaId.toString(),
                        "Vertical métier" to Settings.getInstance().getVerticalMetier().shortName,
                        "Platform" to Settings.getInstance().platformURL))
                }
            }
            ANALYTICS_SYNC_TASKS -> {
                LocalUserDAO.getInstance().findByPrimaryKey(Settings.getInstance().connectedUser)?.let { user ->
                    logCustomEvent("Synchro Tache", mapOf("User" to user.email))
                }
            }
            // Export and import events do not depend on a connected user, so they are sent even
            // when nobody is logged in.
            ANALYTICS_JSON_EXPORT -> {
                logCustomEvent("Json exported", mapOf("Vertical métier" to Settings.getInstance().getVerticalMetier().shortName,
                    "Platform" to Settings.getInstance().platformURL, "Elvotia-Air version" to buildVersion))
            }
            ANALYTICS_JSON_IMPORT -> {
                logCustomEvent("Json imported", mapOf("Vertical métier" to Settings.getInstance().getVerticalMetier().shortName,
                    "Platform" to Settings.getInstance().platformURL, "Elvotia-Air version" to buildVersion))
            }
        }
    }

    /**
     * Send custom event for login purpose. It send login success with Answers and record a breadcrumb in Sentry
     *
     * @param username Currently logged user name
     * @param withSuccess Indicate if sending analytics occurs during a success login or not
     */
    fun sendLogin(username: String, withSuccess: Boolean = true) {
        // Record breadcrumb with Sentry
        DCAnalyticsManager.recordBreadcrumb("${if(withSuccess) "Logged as" else "Failed to log as"} $username", BreadcrumbCategory.NAVIGATION,
                if(withSuccess) Breadcrumb.Level.INFO else Breadcrumb.Level.WARNING)
        // Send login success with Answers
        Answers.getInstance().logLogin(LoginEvent().putMethod("Password").putSuccess(withSuccess))
        // Log login with ElvotiaAirEvents
        ElvotiaAirEvents.log(if(withSuccess) "USER_LOGIN_OK" else "USER_LOGIN_KO", username)
    }

    /**
     * Set connected user info into Sentry context
     */
    fun setUser(username: String) {
        // An empty username leaves whatever user is already in the Sentry context unchanged.
        if (TextUtils.isEmpty(username))
            return

        currentUser = username

        // Sentry
        val context: Context = Sentry.getContext()
        // The app name is null when no app matches the stored app id, and the null value is still
        // put into the user data.
        context.setUser(UserBuilder().setEmail(username).setData(mapOf("platform" to Settings.getInstance().platformURL, "vertical" to Settings.getInstance().getVerticalMetier().shortName,
                "app" to AppDAO.getInstance().findByPrimaryKey(Settings.getInstance().getAppId())?.name)).build())
    }

    val user: String
        get() = currentUser

    private var currentUser: String = ""

    /**
     * Constant names are sent verbatim as breadcrumb categories.
     */
    enum class BreadcrumbCategory {
        GENERIC, HTTP, LOGIN, NAVIGATION
    }

}
