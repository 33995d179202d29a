package com.elvotia.core.sync

import com.elvotia.core.data.model.Document

/**
 * Keeps the local assigned documents that are no longer assigned: neither among the assigned
 * submissions nor a detail of one of them.
 */
internal class UnassignedDocumentFilter(
    private val submissionIds: List<String>,
    private val detailUuids: Set<String>
) : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean =
        document.uuid !in submissionIds && document.uuid !in detailUuids
}
