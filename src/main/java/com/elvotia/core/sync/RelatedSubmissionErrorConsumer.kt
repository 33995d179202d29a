package com.elvotia.core.sync

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Logs a related submission that could not be fetched; no relation is built for it.
 */
internal class RelatedSubmissionErrorConsumer private constructor() : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error, "Related submission not fetched")
    }

    companion object {
        val instance = RelatedSubmissionErrorConsumer()
    }
}
