/*
 * Adapts a Kotlin lambda to an RxJava Consumer by invoking it with each value.
 */
package com.elvotia.core.data

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(private val action: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = action(t)
}
