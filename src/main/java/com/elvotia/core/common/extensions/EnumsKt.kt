/*
 * Look up enum constants by name or ordinal, returning default instead of throwing when nothing
 * matches.
 */
package com.elvotia.core.common.extensions

/**
 * A null name or a different letter case finds nothing, giving default.
 */
inline fun <reified E : Enum<E>> valueOf(name: String?, default: E): E =
        enumValues<E>().find { it.name == name } ?: default

inline fun <reified E : Enum<E>> valueOf(ordinal: Int, default: E): E =
        enumValues<E>().find { it.ordinal == ordinal } ?: default
