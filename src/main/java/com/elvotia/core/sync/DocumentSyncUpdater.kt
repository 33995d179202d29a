package com.elvotia.core.sync

import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.Structure
import timber.log.Timber

/**
 * Stores an assigned submission as a downloaded document with its lines, once its structure is
 * known, then calls cb. The server update time is written last, so the document counts as
 * unchanged locally.
 */
internal class DocumentSyncUpdater(
    private val cb: () -> Unit,
    private val document: Document,
    private val submission: DAASubmission,
    private val userId: Long?
) : (Structure?) -> Unit {

    override fun invoke(structure: Structure?) {
        if (structure == null) {
            Timber.e("No structure %d (version %d) for submission %s", submission.structureId, submission.structureVersion, submission.id)
            return
        }
        document.status = Document.DocumentStatusEnum.DOWNLOADED
        document.isAssignedToMe = userId != null && submission.assignedUser?.id == userId
        DocumentDAO.getInstance().createOrUpdate(document)
        AssignedSubmissionsSaver.saveLines(submission, document, structure)
        DocumentDAO.getInstance().updateWithServerUpdatedAt(document)
        cb()
    }
}
