/*
 * Converts a value returned by a Rhino JavaScript evaluation into the string stored for a computed
 * field of a named type. formatJSResult branches first on the type name, then on the runtime class
 * of the result. The list, user and relation types pull ids through private extractors that accept
 * JS objects, model objects or bare numbers, and join the ids with commas. Results of an
 * unsupported class for number, duration, boolean or date throw WrongFieldTypeException, and
 * unknown type names fall back to toString.
 */
package com.elvotia.core.edition.fields.dependant

import com.elvotia.core.data.model.ListItem
import com.elvotia.core.data.model.User

import java.text.DecimalFormat

import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJavaArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

@Throws(WrongFieldTypeException::class)
fun formatJSResult(result: Any, expectedType: String): String {

    // For "number", Int 5 gives "5.0". For "boolean", Int 0 gives "0", but the String "0" gives
    // "1", because only blank strings count as false.
    return when (expectedType) {
        "number" -> when (result) {
            is Int -> result.toDouble()
            is Long -> result.toDouble()
            is Double -> result
            is String -> result.toDouble() // The string is expected to hold a number.
            else -> throw WrongFieldTypeException(result, "number")
        }.toString()
        "duration" -> when (result) {
            is Double -> result.toLong()
            is Long -> result
            is Int -> result.toLong()
            else -> throw WrongFieldTypeException(result, "")
        }.toString()
        "boolean" -> when (result) {
            is Int -> (result != 0)
            is String -> result.isNotBlank()
            is Long -> (result != 0L)
            is Double -> (result != 0.0)
            is Boolean -> result
            is List<*> -> result.isNotEmpty()
            else -> throw WrongFieldTypeException(result, "boolean")
        }.let { if (it) "1" else "0" }
        "list" -> when (result) {
            is NativeArray -> result.filterNotNull().mapNotNull { it.extractLongId() }
            is NativeJavaArray -> result.toList().filterNotNull().mapNotNull { it.extractLongId() }
            is String -> result.split(",") // The JS may return a comma-separated string.
            else -> result.extractLongId()?.let(::listOf) ?: emptyList()
        }.joinToString(",")
        "user" -> when (result) {
            is NativeArray -> result.filterNotNull().mapNotNull { it.extractUserId() }
            is NativeJavaArray -> result.toList().filterNotNull().mapNotNull { it.extractUserId() }
            is String -> result.split(",") // The JS may return a comma-separated string.
            else -> result.extractUserId()?.let(::listOf) ?: emptyList()
        }.joinToString(",")
        "string" -> when (result) {
            is NativeArray -> result.joinToString(",")
            is Double -> {
                // NaN becomes an empty string. Other values keep up to five decimals with no
                // trailing zeros, so 2.0 gives "2" and 1.234567 gives "1.23457".
                if (Context.toNumber(result).isNaN()) "" else DecimalFormat("#.#####").format(result)
            }
            else -> Context.toString(result)
        }
        "date" -> when (result) {
            is Double -> result.toLong()
            is Long -> result
            is Int -> result.toLong()
            else -> throw WrongFieldTypeException(result, "date")
        }.let { (it * 1000).toString() }
        "relation" -> when (result) {
            is NativeArray -> result.filterNotNull().mapNotNull { it.extractSubmissionId() }
            is NativeJavaArray -> result.toList().filterNotNull().mapNotNull { it.extractSubmissionId() }
            else -> result.extractSubmissionId()?.let(::listOf) ?: emptyList()
        }.joinToString(",")

        else -> result.toString()
    }
}

/**
 * Unwraps a Java array handed to JS into a Kotlin list, so it can be filtered the same way as a
 * NativeArray.
 */
fun NativeJavaArray.toList(): List<Any?> = unwrap().let { it as Array<Any?> }.toList()

/**
 * NativeObject must be tested before ScriptableObject because it is a subclass of it. Fractional
 * ids truncate, so 3.9 gives 3, and anything without a numeric id yields null and is dropped by
 * the callers.
 */
private fun Any.extractLongId() = when (this) {
    is NativeObject -> when (val id = this.get("id")) {
        is Double -> id.toLong()
        is Long -> id
        is Int -> id.toLong()
        else -> null
    }
    is ScriptableObject -> (this["id"] as? Number)?.toLong()
    is ListItem -> this.id
    is Double -> this.toLong()
    is Long -> this
    is Int -> this.toLong()
    else -> null
}

/**
 * Same as extractLongId, except that it accepts User in place of ListItem.
 */
private fun Any.extractUserId() = when (this) {
    is NativeObject -> when (val id = this.get("id")) {
        is Double -> id.toLong()
        is Long -> id
        is Int -> id.toLong()
        else -> null
    }
    is ScriptableObject -> (this["id"] as? Number)?.toLong()
    is User -> this.id
    is Double -> this.toLong()
    is Long -> this
    is Int -> this.toLong()
    else -> null
}

private fun Any.extractSubmissionId() = if (this is NativeObject) {
    // Scriptable.NOT_FOUND is the marker Rhino returns for a missing property, so it is excluded
    // here together with null.
    this.get("submissionId").takeIf { it != null && it != Scriptable.NOT_FOUND }?.toString()

} else {
    // Any other value yields an id only when it is already a String, so numbers are dropped.
    this as? String
}
