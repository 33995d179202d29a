/*
 * Ignores the incoming Boolean and maps it to whatever AssignedSubmissionsSaver.save() returns;
 * callers can reuse the companion instance.
 */
package com.elvotia.core.sync

import io.reactivex.functions.Function

internal class AssignedSubmissionsSaveMapper : Function<Boolean, Any> {
    companion object {
        val instance = AssignedSubmissionsSaveMapper()
    }

    override fun apply(it: Boolean) = AssignedSubmissionsSaver.save()
}
