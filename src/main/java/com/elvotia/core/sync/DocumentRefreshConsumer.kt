/*
 * Saves an incoming submission, blocking the calling thread until it finishes. It then reloads
 * documentRef from the store by the relation field's id, so readers see the saved state.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAARelationField
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.model.Document
import io.reactivex.functions.Consumer
import kotlinx.coroutines.runBlocking

internal class DocumentRefreshConsumer(
    var documentRef: Document?,
    private val field: DAARelationField
) : Consumer<DAASubmission> {

    override fun accept(submission: DAASubmission) {
        runBlocking { AssignedSubmissionsSaver.saveSubmission(submission) }
        documentRef = DocumentDAO.getInstance().findByUuid(field.id)
    }
}
