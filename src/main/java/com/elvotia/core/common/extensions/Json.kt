/*
 * Moshi-based conversion between strings and objects through one shared instance, plus typed reads
 * from org.json objects and arrays.
 */
package com.elvotia.core.common.extensions

import com.squareup.moshi.Moshi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

val _moshi: Moshi = Moshi.Builder().build()

/**
 * Any parse or adapter error, including malformed input, yields null rather than an exception.
 */
inline fun <reified T> String.fromJson(): T? = try {
    _moshi.adapter(T::class.java).fromJson(this)
} catch (e: Exception) {
    null
}

@Throws(JSONException::class)
inline fun <reified D> JSONObject.getOrNull(name: String): D? {
    if (has(name) == false) {
        return null
    }

    // Asking for a JSONObject or JSONArray when the stored value has another type makes those
    // getters throw JSONException.
    val res = when (D::class) {
        JSONObject::class -> getJSONObject(name)
        JSONArray::class -> getJSONArray(name)
        else -> get(name)
    }

    // A mismatched type gives null: getOrNull<String>("n") on {"n":5} gets an Integer, so the
    // check fails.
    return if (res is D) res else null
}

inline fun <reified T> T.toJson(): String {
    // The adapter is looked up by T's erased class, so type arguments of T play no part.
    return _moshi.adapter(T::class.java).toJson(this)
}

@Throws(JSONException::class)
inline fun <reified D> JSONArray.toList(): List<D> {
    return ArrayList<D>().apply {
        // An empty array returns the empty list directly from toList.
        if (length() == 0) {
            return this
        }

        (0..(length() - 1)).forEach {
            // Inside apply, get(it) resolves to this list's own get, so the value is already a D.
            add(get(it))
        }
    }
}
