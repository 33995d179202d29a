package com.elvotia.core.sync

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.elvotia.air.api.models.DAAContext
import com.elvotia.air.api.models.DAAContextArray
import com.elvotia.core.common.application.BaseApplication
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.TimeDataRepository
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.preferences.EventStorage
import io.reactivex.Observable
import io.reactivex.Single
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import timber.log.Timber

/**
 * Context sync: the submissions the connected user follows. Changed ones are imported again,
 * deleted ones are removed locally; a local copy edited on the device is left alone and reported
 * through the CONTEXT_SYNCED broadcast (uuidsUpdated / uuidsDeleted).
 */
object UserContextSaver : KoinComponent {

    private val eventStorage: EventStorage by inject()

    /**
     * Fetches every page of contexts changed since the last context sync, applies them and stores
     * the server time as the new starting point. cb and the result get the submission ids.
     */
    fun getAndSave(cb: (List<String>) -> Unit): Single<List<String>> =
            fetchPages(ApiDataRepository.getContexts(pageNb = 0))
                    .toList()
                    .map { pages ->
                        val contexts = pages.flatMap { it.contexts }
                        if (apply(contexts)) pages.lastOrNull()?.let { TimeDataRepository.set("SYNC_CONTEXT", it.serverTime) }
                        val ids = contexts.map { it.submissionId }
                        cb(ids)
                        ids
                    }

    /**
     * Sends the unsubscriptions marked while offline; each one that succeeds is unmarked. Emits
     * one status per marked submission.
     */
    fun updateUnsubscriptions(): Observable<Int> =
            Observable.fromIterable(eventStorage.getAllMarkedDocuments())
                    .concatMap { uuid ->
                        ApiDataRepository.unsubscribeContext(uuid)
                                .doOnComplete { eventStorage.removeMarkedDocuments(listOf(uuid)) }
                    }

    private fun fetchPages(page: Single<DAAContextArray>): Observable<DAAContextArray> =
            page.toObservable().concatMap { array ->
                if (array.nextPage > 0) {
                    Observable.just(array).concatWith(fetchPages(ApiDataRepository.getContexts(pageNb = array.nextPage)))
                } else {
                    Observable.just(array)
                }
            }

    private fun apply(contexts: List<DAAContext>): Boolean {
        var imported = true
        val updatedConflicts = mutableListOf<String>()
        val deletedConflicts = mutableListOf<String>()
        contexts.forEachIndexed { index, context ->
            BroadcastHelper.broadcastContextSyncProgress(index, contexts.size)
            val document = DocumentDAO.getInstance().findByUuid(context.submissionId)
            // A local copy in edition (draft or saved) is not overwritten; a re-import stamps updatedAt, so the dates can't tell.
            val editedLocally = document != null && (document.isDraft || document.isSaved)
            when {
                context.deletedAt != null || context.submissionDeletedAt != null -> when {
                    document == null -> Unit
                    editedLocally -> deletedConflicts.add(context.submissionId)
                    else -> DocumentDAO.getInstance().deleteWithDetails(document.id)
                }
                document == null -> imported = importSubmission(context.submissionId) && imported
                document.serverUpdatedAt.getUTCTimeInMillis() < context.submissionUpdatedAt * 1000 ->
                    if (editedLocally) updatedConflicts.add(context.submissionId)
                    else imported = importSubmission(context.submissionId) && imported
            }
        }
        if (updatedConflicts.isNotEmpty() || deletedConflicts.isNotEmpty()) {
            val intent = Intent(BroadcastHelper.CONTEXT_SYNCED)
            if (updatedConflicts.isNotEmpty()) {
                intent.putExtra("uuidsUpdated", updatedConflicts.toTypedArray())
                BroadcastHelper.notifyDrawerCounterUpdate(BaseApplication.getInstance())
            }
            if (deletedConflicts.isNotEmpty()) {
                intent.putExtra("uuidsDeleted", deletedConflicts.toTypedArray())
            }
            LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(intent)
        }
        return imported
    }

    private fun importSubmission(uuid: String): Boolean {
        try {
            AssignedSubmissionsSaver.saveSubmission(ApiDataRepository.getSubmission(uuid).blockingGet())
        } catch (e: Exception) {
            Timber.e(e, "Context submission %s not imported", uuid)
            return false
        }
        return true
    }
}
