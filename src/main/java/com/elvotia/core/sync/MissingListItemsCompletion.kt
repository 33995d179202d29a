package com.elvotia.core.sync

import io.reactivex.functions.Action

/**
 * Runs when the request for missing list items ends: they are forgotten.
 */
internal class MissingListItemsCompletion private constructor() : Action {
    override fun run() {
        AssignedSubmissionsSaver.missingListItems.clear()
    }

    companion object {
        val instance = MissingListItemsCompletion()
    }
}
