/*
 * An RxJava Consumer that ignores every value; one shared instance serves any caller.
 */
package com.elvotia.core.common.receivers;

import io.reactivex.functions.Consumer;

final class NoOpConsumer<T> implements Consumer<Object> {
    public static final NoOpConsumer instance = new NoOpConsumer<>();

    NoOpConsumer() {
    }

    public final void accept(Object it) {
    }
}
