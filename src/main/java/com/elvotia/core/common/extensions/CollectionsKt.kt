/*
 * Returns a new list, same size and order, where each element that predicate(element, item)
 * accepts is swapped for item.
 */
package com.elvotia.core.common.extensions

inline fun <T> Collection<T>.replaceItem(item: T, predicate: (T, T) -> Boolean): List<T> =
        map {
            if (predicate(it, item)) item else it
        }
