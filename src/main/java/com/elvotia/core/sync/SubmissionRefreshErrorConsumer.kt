package com.elvotia.core.sync

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * Logs a failed refresh of an unassigned document; the local copy is kept.
 */
internal class SubmissionRefreshErrorConsumer private constructor() : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error, "Unassigned submission not refreshed")
    }

    companion object {
        val instance = SubmissionRefreshErrorConsumer()
    }
}
