/*
 * Deletes documents by id inside one database transaction and decides for each whether to delete
 * it, unsubscribe first or refuse it. perform loads each document and routes it, by state,
 * assignment and submission number, either to deleteDocument or into failedDelete. deleteDocument
 * puts the linked task back to active, removes relations and supports, and deletes related
 * documents, except those reached through select relations or still referenced elsewhere. Tile
 * directories of deleted supports are queued and removed from disk only when perform finishes
 * without an exception. Any exception inside the transaction is rethrown as ServiceException.
 */
package com.elvotia.core.api.servicetask

import android.annotation.SuppressLint
import android.content.Context

import com.elvotia.core.api.exception.ServiceException
import com.elvotia.core.api.worker.UserContextUnsubscriptionsWorker
import com.elvotia.core.common.DAConstants
import com.elvotia.core.common.extensions.deleteRecursive
import com.elvotia.core.common.helpers.NetworkHelper
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.PictbaseDB
import com.elvotia.core.data.dao.ContextItemDAO
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.dao.DocumentRelationDAO
import com.elvotia.core.data.dao.StructureRelationDAO
import com.elvotia.core.data.dao.SupportDAO
import com.elvotia.core.data.dao.TaskDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.DocumentRelation
import com.elvotia.core.data.model.StructureRelation
import com.elvotia.core.data.model.Support
import com.elvotia.core.data.preferences.EventStorage
import com.elvotia.core.settings.Settings

import java.io.File

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

class DeleteDocumentTask(context: Context, private val documentIds: LongArray) : BaseServiceTask(context), KoinComponent {

    /**
     * perform fills this with the documents it refused because they are assigned to the current
     * user; callers read it after perform returns.
     */
    val failedDelete: MutableList<Document> = ArrayList()
    /**
     * Koin's inject is lazy; the storage is resolved on the first access to value.
     */
    private val eventStorage = inject<EventStorage>()
    private val pendingTileDeletes = ArrayList<File>()

    private fun deleteDocument(theDoc: Document, documentId: Long, markForUnsubscribe: Boolean?) {
        // Only null is checked here, so any non-null value, true or false, marks the uuid for
        // unsubscribing.
        if (markForUnsubscribe != null) {
            eventStorage.value.markDocForUnsubscribe(theDoc.uuid)
        }

        val task = TaskDAO.getInstance().findByPrimaryKey(theDoc.taskId)
        task?.let {
            task.status = "active"
            TaskDAO.getInstance().update(task)
        }

        val relatedDocuments = ArrayList<Document>()
        val relations = ArrayList<DocumentRelation>()
        // collectDetails fills both lists in place, and the two loops below work from them.
        DocumentDAO.getInstance().collectDetails(theDoc, relatedDocuments, relations)
        // Detail documents reached through a select relation are kept
        val structureDocuments = HashSet<Long>()
        for (rel in relations) {
            // The cast requires the structure relation row to exist; a missing row throws, and
            // perform turns that into a ServiceException.
            if ((StructureRelationDAO.getInstance().findByPrimaryKey(rel.structureRelationId) as StructureRelation).isSelect) {
                structureDocuments.add(rel.detailDocumentId)
            }
            rel.supportId?.let { supportId ->
                val support: Support? = SupportDAO.getInstance().findByPrimaryKey(supportId)
                if (support != null) {
                    // Tile files are removed from disk only after the transaction commits.
                    pendingTileDeletes.add(File(support.tilesSource))
                    SupportDAO.getInstance().delete(support.id)
                }
            }
            // Every relation is deleted, including select relations whose detail documents are
            // kept.
            DocumentRelationDAO.getInstance().delete(rel.id)
        }

        for (doc in relatedDocuments) {
            if (structureDocuments.contains(doc.id)) {
                continue
            }
            // A sent document tied to a task also removes that task row.
            if (doc.isSent && doc.isRelatedToTask) {
                TaskDAO.getInstance().delete(doc.taskId)
            }

            // This document's own relations are already gone, so any remaining row means another
            // document still references this one; it is kept unless it is the document being
            // deleted.
            if (DocumentRelationDAO.getInstance().findAllByField("detail_document_id", doc.id!!.toString(), null).isNotEmpty()
                    && documentId != doc.id) {
                continue
            }

            DocumentDAO.getInstance().delete(doc.id)
            val contextItem = ContextItemDAO.getInstance().findFirstByField("document_id", doc.uuid)
            // With context sync on, the context item is kept and only stamped with deletedAt.
            if (Settings.getInstance().isSynchroContext && contextItem != null) {
                contextItem.deletedAt = System.currentTimeMillis()
                ContextItemDAO.getInstance().update(contextItem)
            }

        }
    }

    @SuppressLint("CheckResult")
    @Throws(ServiceException::class)
    override fun perform(): Boolean {
        // Changes for all ids share this single transaction.
        PictbaseDB.getInstance().beginTransaction()
        try {
            for (documentId in documentIds) {
                val theDoc: Document? = DocumentDAO.getInstance().findByPrimaryKey(documentId)

                if (theDoc == null) {
                    Timber.i("No document with id $documentId, nothing to do")
                } else {
                    when {
                        // A document with no current state is deleted without any unsubscribe.
                        theDoc.currentState == null -> deleteDocument(theDoc, documentId, null)
                        // Documents assigned to the current user are not deleted; they are
                        // collected in failedDelete.
                        !theDoc.isAssignedToMe -> when {
                            // Only a real submission number, neither UNKNOWN_ID nor 0, leads to an
                            // unsubscribe attempt.
                            theDoc.submissionNumber != DAConstants.UNKNOWN_ID
                                    && theDoc.submissionNumber != 0L -> when {
                                NetworkHelper.isConnected() -> {
                                    // blockingGet runs the network call synchronously while the
                                    // transaction is open; an error is logged and mapped to false.
                                    val unsubscribed = ApiDataRepository.unsubscribeSubmission(theDoc.uuid)
                                            .map { true }
                                            .onErrorReturn {
                                                Timber.e(it)
                                                false
                                            }.blockingGet()
                                    // Example: a failed unsubscribe passes true, so the uuid is
                                    // marked in eventStorage; a successful one passes null, and
                                    // nothing is marked.
                                    deleteDocument(theDoc, documentId, if (unsubscribed) null else true)
                                }

                                else -> deleteDocument(theDoc, documentId, true)
                            }
                            else -> deleteDocument(theDoc, documentId, null)
                        }
                        else -> failedDelete.add(theDoc)
                    }
                }
            }

            // If starting the worker throws, the transaction is never marked successful.
            UserContextUnsubscriptionsWorker.startIfPossible()
            PictbaseDB.getInstance().transactionSuccessfull()
        } catch (e: Exception) {
            // Every failure, including those raised in deleteDocument, leaves the transaction
            // unmarked and surfaces as ServiceException.
            throw ServiceException(e)
        } finally {
            PictbaseDB.getInstance().endTransaction()
        }
        for (tiles in pendingTileDeletes) {
            tiles.deleteRecursive()
        }
        // Clearing the list keeps a second call to perform from deleting the same paths again.
        pendingTileDeletes.clear()
        // perform always returns true; failures are reported by throwing, and refusals through
        // failedDelete.
        return true
    }
}
