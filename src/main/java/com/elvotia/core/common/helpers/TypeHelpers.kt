/*
 * Converts loosely typed remote values into user labels and timestamps.
 */
package com.elvotia.core.common.helpers

import com.elvotia.air.api.models.DAAUser

fun extractLabelFromRemote(userObject: Any): String? =
    (userObject as? List<*>)?.mapNotNull { it as? Map<String, Any?> }
        ?.map(::DAAUser)
        ?.joinToString(", ") { u -> "${u.firstName} ${u.lastName}" }

/**
 * Integer text is kept as it is; decimal text is truncated, then multiplied by 1000, so "1.5"
 * gives 1000.
 */
fun parseDateLong(str: String): Long? = str.toLongOrNull() ?: str.toDoubleOrNull()?.let { it.toLong() * 1000 }
