/*
 * Fetches the user's tasks over a window built from the sync settings, then reconciles them with
 * the local task tables. save computes the window bounds and a snapshot of model update times,
 * resets the shared list, and starts a paged fetch in which every page is appended to tasks. On
 * completion SyncAction calls syncTasks, which reads those bounds and the snapshot, updates or
 * deletes local rows, and fills the updated id lists. syncTasks must therefore run after save,
 * because it indexes syncTimestamps.
 */
package com.elvotia.core.submissions.tasks

import android.support.v4.util.SimpleArrayMap
import com.elvotia.air.api.models.DAATask
import com.elvotia.air.api.models.DAATaskArray
import com.elvotia.core.common.helpers.BroadcastHelper
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.DocumentDAO
import com.elvotia.core.data.dao.LineDAO
import com.elvotia.core.data.dao.TaskDAO
import com.elvotia.core.data.model.Task
import com.elvotia.core.services.DCAnalyticsManager
import com.elvotia.core.settings.Settings
import io.reactivex.Observable
import io.reactivex.Single
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import timber.log.Timber
import kotlin.math.min

/**
 * UserTasksSaver fetches the user's tasks from the server, page by page,
 * and syncs them with the local database.
 */

object UserTasksSaver {

    // return the epoch seconds of the given ZonedDateTime
    private fun toEpochSeconds(zonedDateTime: ZonedDateTime): Long {
        return zonedDateTime.toInstant().epochSecond
    }

    /**
     * Shared list for the current fetch. save replaces it, and TaskAppender appends to whichever
     * list is current.
     */
    internal var tasks = mutableListOf<DAATask>()
    /**
     * In order: today's midnight, the future bound, the unfinished-past bound, the finished-past
     * bound and the earlier of the two past bounds, all in epoch seconds.
     */
    private var syncTimestamps = mutableListOf<Long>()

    /**
     * Maps a model document's uuid to its updatedAt in millis, as stored before the fetch.
     */
    private var documentUpdateTimes = SimpleArrayMap<String, Long>()

    internal val updatedTaskIds = mutableListOf<Long>()
    internal val updatedModelIds = mutableListOf<Long>()

    internal fun syncTasks() {
        // Loops over a copy so the iteration sees a fixed snapshot. Progress is the index against
        // the current size of tasks.
        tasks.toList().forEachIndexed { index, daaTask ->
            BroadcastHelper.broadcastTasksSyncProgress(index, tasks.size)
            val task = Task(daaTask)

            // A task lands in at most one list. A model whose stored time is older than the
            // incoming updatedAt takes precedence over a local edit, and a uuid missing from the
            // snapshot never counts as an updated model.
            task.document?.let {document ->
                // Retrieve updated tasks locally
                if ( (documentUpdateTimes.containsKey(document.uuid) &&
                                documentUpdateTimes[document.uuid]!! < document.updatedAt.utcTimeInMillis)) {
                    updatedModelIds.add(task.id)
                } else if (task.isLocallyUpdated) {
                    updatedTaskIds.add(task.id)
                }

                val startFieldId = task.structure.startTaskFieldId
                val endFieldId = task.structure.endTaskFieldId

                val startDateLine = LineDAO.getInstance().findByDocumentIdAndFieldId(task.documentId, startFieldId)
                val endDateLine = LineDAO.getInstance().findByDocumentIdAndFieldId(task.documentId, endFieldId)
                val isStartDateLineFilled = startDateLine != null && startDateLine.value != null
                val isEndDateLineFilled = endDateLine != null && endDateLine.value != null

                // When both start and end lines hold a value, the status becomes completed if the
                // document was sent, otherwise in_progress, and it is saved.
                if (isStartDateLineFilled && isEndDateLineFilled) {
                    if (document.isSent) {
                        task.status = "completed"
                    } else {
                        task.status = "in_progress"
                    }
                    TaskDAO.getInstance().update(task)
                }

                // startDate is in millis, so 1700000000000 becomes 1700000000 seconds to match
                // syncTimestamps.
                val timestamp = task.startDate.utcTimeInMillis / 1000
                val isTodayOrInTheFuture = timestamp >= syncTimestamps[0]
                val isPastFinished = task.isDone && timestamp >= syncTimestamps[3] && timestamp <= syncTimestamps[0]
                val isPastUnFinished = !task.isDone && timestamp >= syncTimestamps[2] && timestamp <= syncTimestamps[0]

                // A task outside every window is deleted only if userStartedAt exists and holds
                // zero millis.
                if (!(isPastUnFinished || isTodayOrInTheFuture || isPastFinished) && task.userStartedAt != null) {
                    if (task.userStartedAt.utcTimeInMillis == 0L) {
                        TaskDAO.getInstance().delete(task.id)
                    }
                }

                // With the delete-on-upload setting, a filled task is removed whatever its window.
                if (Settings.getInstance().isDeleteSubmissionOnUpload) {
                    if ("filled" == task.fillStatus) {
                        TaskDAO.getInstance().delete(task.id)
                    }
                }
            }
        }

        val allTasks = TaskDAO.getInstance().allTasks

        // Local tasks whose elvotiaId did not come back from the server are removed.
        allTasks.filter {task ->
            task.elvotiaId !in tasks.map { it.id }
        }.run {
            // Local elvotiaId values are matched against the fetched ids, so an empty fetch
            // deletes every local task.
            forEach {
                Timber.d("Erase task #${it.id}")
                TaskDAO.getInstance().delete(it.id)
            }
        }

        // Purges rows before the widest past bound.
        TaskDAO.getInstance().deleteTasksBefore(syncTimestamps[4])

        DCAnalyticsManager.sendEvent("ANALYTICS_SYNC_TASKS")
    }

    internal fun fetchAllPages(single: Single<DAATaskArray>,
                               minTimestamp: Long,
                               futureTimestamp: Long,
                               callback: (tasks: List<DAATask>) -> Unit) : Observable<DAATaskArray> {
        // concatMap keeps the pages strictly sequential. The result emits no page itself, because
        // each step ends in the next fetch or in empty, so it only completes or errors.
        return single.toObservable()
                .concatMap(PageFetcher(callback, minTimestamp, futureTimestamp))
    }

    /**
     * Save retrieves all the relevant user's tasks according to the settings
     * related to the period synchronisation.
     * @see Settings
     */
    fun save (onSuccess: (response: List<DAATask>, finishedTasks: LongArray, finishedModels: LongArray) -> Unit,
              onError: (error: Throwable) -> Unit) : Single<DAATaskArray>{
        // Midnight is built in UTC from the device's local date.
        val timezone = ZoneId.of("UTC")
        // Set today 00:00:00 to include today tasks
        val todayDate = ZonedDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT, timezone)
        val today = toEpochSeconds(todayDate) // today

        // Calculate the synchronisation period for the future
        val futureDate = todayDate.plusDays(1L + Settings.getInstance().futureTasksSyncPeriodInDays)
        // The extra day covers the whole last day of the period: a period of 7 gives midnight
        // eight days ahead.
        val futureTimestamp = toEpochSeconds(futureDate)

        // Calculate the synchronisation period for the unfinished past tasks
        val finishTasksPastDate = todayDate.minusDays(Settings.getInstance().unfinishedPastTasksSyncPeriodInDays.toLong())
        val unfinishedTasksPast = toEpochSeconds(finishTasksPastDate)


        // Calculate the synchronisation period for the finished past tasks
        val finishedTasksPastDate = todayDate.minusDays(Settings.getInstance().finishedPastTasksSyncPeriodInDays.toLong())
        val finishedTasksPast = toEpochSeconds(finishedTasksPastDate)

        // The request spans the longer past period. With 3 unfinished days and 30 finished days,
        // tasksPast is today minus 30 days.
        val tasksPast = min(finishedTasksPast, unfinishedTasksPast)
        syncTimestamps = mutableListOf(today, futureTimestamp, unfinishedTasksPast,finishedTasksPast, tasksPast)

        // Gather model documentsLines update times.
        val updateDateDocuments = DocumentDAO.getInstance().findAllByField("type", 1.toString(), "")
        // Taken before the fetch, so syncTasks compares against the update times as they were
        // before the sync.
        documentUpdateTimes = SimpleArrayMap(updateDateDocuments.size)
        updateDateDocuments.forEach {
            documentUpdateTimes.put(it.uuid, it.updatedAt.utcTimeInMillis)
        }

        // Without this reset, pages from an earlier run would be synced again.
        tasks = mutableListOf()
        // single(DAATaskArray()) turns the empty completion into one default value, while the real
        // tasks go out through onSuccess.
        return fetchAllPages(ApiDataRepository.getTasks(tasksPast, futureTimestamp, 0), tasksPast, futureTimestamp, TaskAppender).doOnComplete(
                SyncAction(onSuccess)
        ).doOnError { onError(it) }.single(DAATaskArray())
    }
}
