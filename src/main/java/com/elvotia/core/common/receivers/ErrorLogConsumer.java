/*
 * Logs RxJava stream errors to Timber through one shared instance.
 */
package com.elvotia.core.common.receivers;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

final class ErrorLogConsumer<T> implements Consumer {
    public static final ErrorLogConsumer instance = new ErrorLogConsumer<>();

    @Override
    public void accept(Object it) {
        // Any value that is not a Throwable fails this cast with a ClassCastException.
        Timber.e((Throwable) it);
    }
}
