/*
 * Gives typed access to SharedPreferences files named as the package name plus a suffix, which is
 * "_preferences" by default. The get and set methods pick the matching SharedPreferences getter or
 * putter from the runtime class of the default or value passed in. Every write uses apply, so it
 * reaches disk asynchronously.
 */
package com.elvotia.core.data.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

const val SU_KEY_GEOLOC_COORDS_TOOLTIP = "SU_KEY_GEOLOC_COORDS_TOOLTIP"

class StorageUnit(val context: Context) {

    private val defaultSuffix = "_preferences"

    /**
     * For example, get("k", 0) reads getInt and get("k", "") reads getString. A null default or an
     * unsupported type such as Double reaches the else branch and throws. A Set default is assumed
     * to hold only strings.
     */
    fun <T> get(key: String, default: T, unitKey: String = defaultSuffix): T {
        @Suppress("UNCHECKED_CAST")
        return when (default) {
            is Boolean -> use(unitKey).getBoolean(key, default)
            is Int -> use(unitKey).getInt(key, default)
            is Long -> use(unitKey).getLong(key, default)
            is Float -> use(unitKey).getFloat(key, default)
            is String -> use(unitKey).getString(key, default)
            is Set<*> -> use(unitKey).getStringSet(key, default as Set<String>)
            else -> throw IllegalArgumentException("Unknown type")
        } as T
    }

    @SuppressLint("CommitPrefEdits")
    fun <T> set(key: String, value: T, unitKey: String = defaultSuffix) {
        // Each branch opens its own editor and applies it at once. A null value or an unsupported
        // type throws before anything is written.
        when (value) {
            is Boolean -> use(unitKey).edit().putBoolean(key, value).apply()
            is Int -> use(unitKey).edit().putInt(key, value).apply()
            is Long -> use(unitKey).edit().putLong(key, value).apply()
            is Float -> use(unitKey).edit().putFloat(key, value).apply()
            is String -> use(unitKey).edit().putString(key, value).apply()
            is Set<*> -> @Suppress("UNCHECKED_CAST") use(unitKey).edit().putStringSet(key, value as Set<String>).apply()
            else -> throw IllegalArgumentException("Unknown type")
        }
    }

    fun removeAll(unitKey: String = defaultSuffix) {
        // Removes every key in the selected file, not just the keys written through this class.
        use(unitKey).edit().clear().apply()
    }

    fun use(key: String = defaultSuffix): SharedPreferences {
        // The key is appended to the package name, so use("_x") opens the file "<package>_x".
        return context.getSharedPreferences(context.packageName + key, Context.MODE_PRIVATE)
    }

    fun use(): SharedPreferences{
        // A call with no arguments resolves to this overload, which opens the same default file.
        return context.getSharedPreferences(context.packageName + defaultSuffix, Context.MODE_PRIVATE)
    }

    /**
     * Two-argument calls resolve to this overload instead of the one with a defaulted parameter.
     * It delegates using the default suffix.
     */
    fun <T> get(key: String, default: T) = get(key, default, defaultSuffix)

    fun <T> set(key: String, value: T) = set(key, value, defaultSuffix)

}
