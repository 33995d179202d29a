/*
 * Shared RxJava error handler that logs any Throwable at error level through Timber; the private
 * constructor makes the static field its only instance.
 */
package com.elvotia.core.submissions.search;

import io.reactivex.functions.Consumer;

import timber.log.Timber;

public final class ErrorLogConsumer implements Consumer<Throwable> {
    
    public static final ErrorLogConsumer instance = new ErrorLogConsumer();

    private ErrorLogConsumer() {
    }

    @Override
    public final void accept(Throwable it) {
        Timber.e(it);
    }
}
