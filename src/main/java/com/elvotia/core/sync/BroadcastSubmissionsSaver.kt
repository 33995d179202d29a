/*
 * Brings local broadcast documents in line with pages of broadcast submissions from the server,
 * keeping only those on channels the user may read. save() loads the readable channels and the
 * stored "SYNC_BROADCAST" time, then chains page fetches through SubmissionPageMapper, which hands
 * each page to SubmissionSaveAction and so to saveSubmission. saveSubmission creates, refreshes or
 * deletes a document per submission and raises maxUpdatedAt. SyncTimestampAction stores that value
 * when the chain completes. The two vars are shared object state, so save() must set them before
 * any page is handled.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.DAAConstants
import com.elvotia.air.api.models.DAASubmission
import com.elvotia.air.api.models.DAASubmissionArray
import com.elvotia.core.api.servicetask.ImportSubmissionTask
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.TimeDataRepository
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.dao.LineDAO
import com.elvotia.core.data.dao.PermissionDAO
import com.elvotia.core.data.dao.StructureDAO
import com.elvotia.core.data.dao.StructureFieldDAO
import com.elvotia.core.data.model.Document
import com.elvotia.core.data.model.Structure
import com.elvotia.core.settings.Settings
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Action
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import java.util.Date
import kotlin.math.max

object BroadcastSubmissionsSaver {
    /**
     * Loaded here with the settings value as default; save() reloads it before every run.
     */
    private var maxUpdatedAt: Long = TimeDataRepository.get(
        "SYNC_BROADCAST",
        Settings.getInstance().broadcastSubmissionsServerTime
    )
    /**
     * Empty until save() fills it, so hasReadableChannel is false for every submission before
     * then.
     */
    private var readableChannels: Set<String> = mutableSetOf()

    /**
     * Forces BROADCAST whatever the current status, then recurses through each related detail
     * document found by primary key.
     */
    private fun markBroadcast(doc: Document) {
        doc.status = Document.DocumentStatusEnum.BROADCAST
        DocumentDAO.getInstance().update(doc)
        doc.relation.forEach {
            DocumentDAO.getInstance().findByPrimaryKey(it.detailDocumentId)?.let(::markBroadcast)
        }
    }

    /**
     * concatMap handles pages one at a time and in order, so saves from one page finish before the
     * next page is handled.
     */
    internal fun Single<DAASubmissionArray>.chain(lastUpdatedAt: Long, action: (List<DAASubmission>) -> Unit): Observable<DAASubmissionArray> =
        toObservable().concatMap(SubmissionPageMapper(action, lastUpdatedAt))

    internal fun createOrUpdateSubmission(submission: DAASubmission) {
        // Each entry in the "submissions" list is a map whose "id" is a document uuid; a missing
        // list does nothing.
        val structures = submission.items?.map?.get("submissions") as List<Map<String, Any>>?
        if (structures != null) {
            for (map in structures) {
                val uuid = map["id"] as String?
                val document = DocumentDAO.getInstance().findFirstByField("uuid", uuid)
                if (document != null) {
                    // Existing documents change only if SYNCED; imported ones below are forced to
                    // BROADCAST.
                    markBroadcastIfSynced(document)
                } else {
                    ImportSubmissionTask(BaseApplication.getInstance(), uuid).perform()
                    DocumentDAO.getInstance().findFirstByField("uuid", uuid)?.let {
                        markBroadcast(it)
                    }
                }
            }
        }
    }

    internal fun saveDocument(document: Document, structure: Structure) {

        // When the uuid is already stored, the row id and any sentAt are reused and its old lines
        // deleted, so the write replaces that row.
        DocumentDAO.getInstance().findFirstByField("uuid", document.uuid)?.apply {
            document.id = id
            if (sentAt != null) {
                document.sentAt = sentAt
            }
            LineDAO.getInstance().deleteByField("document_id", document.id.toString())
        }
        document.status = Document.DocumentStatusEnum.BROADCAST
        document.isReference = true
        DocumentDAO.getInstance().createOrUpdate(document)

        val dbStructure =  StructureDAO.getInstance().findByIdAndVersion(structure.id, structure.version)

        // The structure version must already be stored; dbStructure!! throws when it is not.
        StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(structure.id, structure.version).forEach {
            dbStructure!!.addStructureField(it)
        }

        DocumentDAO.getInstance().update(document)
    }

    private fun saveSubmission(submission: DAASubmission) {
        val document = DocumentDAO.getInstance().findByUuid(submission.id)

        // Deletes when the submission is deleted, or when neither its channels nor the local
        // document's stored channel JSON (null read as "[]") has a readable one.
        val deleted  = document != null &&
            (submission.deletedAt != null || !hasReadableChannel(submission) &&
                !(DAAConstants.moshi.adapter(List::class.java).fromJson(document.channels ?: "[]") as List<String>)
                    .any { it in readableChannels })
        val create = document == null && submission.deletedAt == null && hasReadableChannel(submission)

        if (deleted) {
            Timber.d("Delete submission: %s", document?.uuid)
            DocumentDAO.getInstance().delete(document?.id)
        } else if (create ||
            // a sent or broadcast document is refreshed when the server copy is not older than its send date
            document != null &&
            (document.isSent || document.status == Document.DocumentStatusEnum.BROADCAST) &&
            (document.sentAt == null || document.sentAt.utcTimeInMillis <= Date(submission.updatedAt * 1000).time) &&
            hasReadableChannel(submission)
        ) {
            val action = SubmissionDocumentSaver(submission)
            val dbStructure = StructureDAO.getInstance().findByIdAndVersion(submission.structureId, submission.structureVersion)
            // With no local copy of this structure version, SubmissionStructureSaveCoroutine runs with the
            // saver; runBlocking holds this thread until it completes.
            if (dbStructure == null) {
                runBlocking {
                    SubmissionStructureSaveCoroutine(submission, action)
                }
            } else {
                // Stored fields are attached before the saver uses the structure.
                StructureFieldDAO.getInstance().findAllByStructureIdAndVersion(submission.structureId, submission.structureVersion).forEach {
                    dbStructure.addStructureField(it)
                }
                action(dbStructure)
            }
        }

        // Raised for every submission, including skipped ones, so the next run asks only for newer
        // ones.
        maxUpdatedAt = max(maxUpdatedAt, submission.updatedAt)
    }

    /**
     * Only SYNCED documents change, but recursion into detail documents happens for every status.
     */
    private fun markBroadcastIfSynced(doc: Document) {
        if (doc.status == Document.DocumentStatusEnum.SYNCED) {
            doc.status = Document.DocumentStatusEnum.BROADCAST
            DocumentDAO.getInstance().update(doc)
        }
        doc.relation.forEach {
            DocumentDAO.getInstance().findByPrimaryKey(it.detailDocumentId)?.let(::markBroadcastIfSynced)
        }
    }

    /**
     * A null channel list counts as no readable channel.
     */
    private fun hasReadableChannel(submission: DAASubmission): Boolean = submission.channels?.any { it in readableChannels } ?: false

    fun save(): Single<*> {
        readableChannels = PermissionDAO.getInstance().readableChannels

        maxUpdatedAt = TimeDataRepository.get(
            "SYNC_BROADCAST",
            Settings.getInstance().broadcastSubmissionsServerTime.toLong()
        )
        // A stored time of 0 clears every broadcast submission before fetching from 0 again.
        if (maxUpdatedAt == 0L) {
            DocumentDAO.getInstance().deleteAllBroadcastSubmissions()
        }
        // doOnComplete stores the timestamp only if the whole chain completes without error; an
        // empty chain yields an empty DAASubmissionArray.
        return ApiDataRepository.getBroadcastSubmissions(0, maxUpdatedAt).chain(maxUpdatedAt, SubmissionSaveAction.instance).doOnComplete(SyncTimestampAction.instance).single(DAASubmissionArray())
    }

    private class SubmissionSaveAction private constructor() : (List<DAASubmission>) -> Unit {
        override fun invoke(submissions: List<DAASubmission>) {
            // Submissions are saved in list order, each adding to maxUpdatedAt.
            submissions.forEach(::saveSubmission)
        }

        companion object {
            val instance: SubmissionSaveAction = SubmissionSaveAction()
        }
    }

    private class SyncTimestampAction private constructor() : Action {
        override fun run() {
            // Reads the shared maxUpdatedAt after all pages have been handled.
            TimeDataRepository.set("SYNC_BROADCAST", maxUpdatedAt)
        }

        companion object {
            val instance: SyncTimestampAction = SyncTimestampAction()
        }
    }
}
