/*
 * Appends each received page of submissions to a shared list, so all pages build up before the
 * whole list is saved.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import kotlin.Unit

internal class SubmissionListCollector(private val list: MutableList<DAASubmission>) :
    (List<DAASubmission>) -> Unit {
    override fun invoke(submissions: List<DAASubmission>) {
        list.addAll(submissions)
    }
}
