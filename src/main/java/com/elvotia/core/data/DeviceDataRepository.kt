/*
 * Reads device and locale facts from the Android build, resources and connectivity service, and
 * stores the push token in shared storage. The context comes from the application instance on
 * every access, so the language and network values are current each time they are read, while the
 * OS version and device model are fixed once. Language codes are narrowed to the three supported
 * ones.
 */
package com.elvotia.core.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.data.preferences.StorageUnit
import timber.log.Timber
import java.util.Locale

object DeviceDataRepository {
    const val FR = "fr"
    const val EN = "en"
    const val ES = "es"
    const val DEFAULT_LOCALE = EN

    val osVersion: String = Build.VERSION.RELEASE
    private val deviceModel: String =
        Build.MANUFACTURER + " " + Build.MODEL  // don't delete space in string
    val deviceName get() = deviceModel

    private val appContext: Context
        get() = BaseApplication.getInstance()

    val networkInfo: NetworkInfo?
        get() {
            val cm =
                BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo
        }

    val currentLocale: String
        get() {
            // Android N and above expose a locale list whose first entry is the primary locale.
            // Older versions have only the single locale field.
            val languageCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appContext.resources.configuration.locales[0].language
            } else {
                appContext.resources.configuration.locale.language
            }
            // Any other language, such as "de", becomes "en".
            return if (languageCode == ES || languageCode == FR || languageCode == EN) {
                languageCode
            } else {
                DEFAULT_LOCALE
            }
        }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersion(): String {
        val app = appContext
        val manager = app.packageManager
        val info = manager.getPackageInfo(app.packageName, 0)
        // A version name of 1.2 and code 34 gives "1.2 (34)".
        return "${info.versionName} (${info.versionCode})"
    }

    val languageTag: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Locale.getDefault().toLanguageTag()
        } else {
            Locale.getDefault().language
        }

    // check if current device locale is set to English
    val isLocaleEnglish: Boolean
        get() {
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appContext.resources.configuration.locales[0]
            } else {
                appContext.resources.configuration.locale
            }
            // Matches forms such as "en" and "en_US".
            return locale.toString().startsWith("en")
        }

    fun setFirebaseToken(token: String?) {
        Timber.i("FCMToken updated")
        StorageUnit(appContext).set("FIREBASE_TOKEN", token)
    }

    fun getFirebaseToken(): String? {
        // Returns an empty string when no token has been stored.
        return StorageUnit(appContext).get("FIREBASE_TOKEN", "")
    }
}
