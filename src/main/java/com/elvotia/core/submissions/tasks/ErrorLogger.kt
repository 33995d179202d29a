/*
 * Logs each stream error through Timber at error level and nothing more.
 */
package com.elvotia.core.submissions.tasks

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object ErrorLogger: Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error)
    }

}
