/*
 * Parses a string into an app link. It accepts only the elvotia-air scheme, the app authority and
 * a path listed in ROUTES. An accepted link yields its path, the mapped action and every query
 * parameter as a map. Null or rejected input yields an empty path, NOT_IMPLEMENTED and no
 * parameters, and each rejection checkUri detects is logged at debug level rather than thrown.
 */
package com.elvotia.core.customisation.model

import android.net.Uri
import com.elvotia.core.customisation.CustomActions
import com.elvotia.core.customisation.IAction
import timber.log.Timber

class ElvotiaURI(uriString: String?) {
    companion object {
        /**
         * Maps each accepted path to its action. checkUri rejects any path not listed here, so the
         * lookup during construction cannot miss.
         */
        private val ROUTES = mapOf(
            Pair("/home", CustomActions.SWITCH_TO_HOME),
            Pair("/new_submission", CustomActions.NEW_ITEM),
            Pair("/my_submission", CustomActions.MY_ITEMS),
            Pair("/sync", CustomActions.SYNCHRONIZATION),
            Pair("/logout", CustomActions.LOGOUT),
            Pair("/settings", CustomActions.SETTINGS),
            Pair("/autofill", CustomActions.AUTOFILL),
            Pair("/my_tasks", CustomActions.MY_TASKS),
            Pair("/search", CustomActions.SEARCH),
            Pair("/nfc_admin", CustomActions.NFC_ADMIN),
            Pair("/webview", CustomActions.WEBVIEW),
            Pair("/external_app", CustomActions.EXTERNAL_APP)
        )
    }

    val actionPath: String
    val action: IAction
    val parameters: Map<String, String>

    init {
        val uri = uriString?.let { Uri.parse(it) }
        val path = uri?.path

        // checkUri already rejects a null path; testing it again lets the compiler treat path as
        // non-null in the else branch.
        if (uri == null || !checkUri(uri, path) || path == null) {
            actionPath = ""
            action = CustomActions.NOT_IMPLEMENTED
            parameters = emptyMap()
        } else {
            Timber.i("Create ElvotiaURI from: %s", uriString)

            actionPath = path
            action = ROUTES[path] ?: throw IllegalStateException("Should not happen")

            val params: MutableMap<String, String> = mutableMapOf()
            // For a key that repeats in the query, getQueryParameter returns the first value, so
            // ?a=1&a=2 stores a=1.
            for (key in uri.queryParameterNames) {
                val value = uri.getQueryParameter(key) ?: throw IllegalStateException("Should not happen")
                params[key] = value
            }
            parameters = params
        }
    }

    private fun checkUri(uri: Uri, path: String?): Boolean {
        if (uri.scheme != "elvotia-air") {
            Timber.d("Wrong URI scheme in: %s", uri)
            return false
        }

        if (uri.authority != "app") {
            Timber.d("Wrong URI authority in: %s", uri)
            return false
        }

        if (path == null || !ROUTES.containsKey(path)) {
            Timber.d("Wrong URI action in: %s", uri)
            return false
        }

        return true
    }
}
