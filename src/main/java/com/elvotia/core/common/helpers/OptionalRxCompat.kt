/*
 * Boxes a nullable value; get throws NoSuchElementException when it is null.
 */
package com.elvotia.core.common.helpers

class OptionalRxCompat<T>(val data: T?) {
    fun get(): T = data ?: throw NoSuchElementException("data is null")

    @Suppress("unused")
    fun isNull(): Boolean = data == null
}
