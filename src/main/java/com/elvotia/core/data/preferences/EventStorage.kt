/*
 * Keeps one user's list of document UUIDs marked for unsubscribe in a private SharedPreferences
 * file named after the user ID, which is opened lazily on first use.
 */
package com.elvotia.core.data.preferences

import android.content.Context

class EventStorage(context: Context, userId: String) {

    private val preferencesLazy = lazy {
        return@lazy context.getSharedPreferences("marked_unsubscribe_doc_$userId", Context.MODE_PRIVATE)
    }
    private val preferences by preferencesLazy

    fun getAllMarkedDocuments(): List<String> {
        // Every stored value is a UUID, so this returns all marked documents. Marking the same
        // UUID twice overwrites one key, so it is not duplicated.
        return preferences.all.values.map { it.toString() }
    }

    fun markDocForUnsubscribe(documentUuid: String) {
        preferences.edit()
                .putString("mark_$documentUuid", documentUuid)
                .apply()
    }

    fun removeMarkedDocuments(docIds: List<String>) {
        val editor = preferences.edit()
        // Rebuilds the same "mark_" key that markDocForUnsubscribe writes, and commits all
        // removals with one apply.
        docIds.forEach { id -> editor.remove("mark_$id") }
        editor.apply()
    }

}
