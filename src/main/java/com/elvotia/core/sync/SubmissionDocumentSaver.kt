package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.Structure

internal class SubmissionDocumentSaver(
    private val submission: DAASubmission
) : (Structure) -> Unit {

    /**
     * Stores the submission record first, then builds its document and saves it with the given
     * structure, and its lines from the submission's values.
     */
    override fun invoke(structure: Structure) {
        BroadcastSubmissionsSaver.createOrUpdateSubmission(submission)
        val document: Document = DocumentDAO.getInstance().fromDAASubmission(submission)
        BroadcastSubmissionsSaver.saveDocument(document, structure)
        AssignedSubmissionsSaver.saveLines(submission, document, structure)
    }
}
