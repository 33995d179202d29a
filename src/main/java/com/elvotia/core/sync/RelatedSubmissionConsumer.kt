package com.elvotia.core.sync

import com.elvotia.air.api.models.DAARelationField
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.model.Document
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * Saves a related submission fetched from the server and puts its new local document in
 * documentRef.
 */
internal class RelatedSubmissionConsumer(
    private val documentRef: Ref.ObjectRef<Document?>,
    private val field: DAARelationField
) : Consumer<DAASubmission> {
    override fun accept(submission: DAASubmission) {
        AssignedSubmissionsSaver.saveSubmission(submission)
        documentRef.element = DocumentDAO.getInstance().findByUuid(field.id)
    }
}
