/*
 * Synchronizes the local task table with the tasks the server assigns to the user within a date
 * window. perform first indexes the updatedAt time of local documents of type 1 by uuid, then
 * downloads the tasks between the past and future bounds from computeSyncBounds. syncTasks then
 * classifies, completes or deletes each task and removes local tasks the server no longer returns.
 * The ids found to be changed locally or remotely accumulate in two lists that callers read after
 * perform.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.R;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.dao.LineDAO;
import elvotia.com.core.dao.TaskDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.Line;
import elvotia.com.core.model.Task;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.CalendarHelper;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ImportTasks extends BaseServiceTask {

    private String metierShortName;

    /**
     * Tasks from the last successful download; null until perform has fetched them.
     */
    private List<Task> importedTasks;

    /**
     * Local document updatedAt in milliseconds, keyed by document uuid; rebuilt on each perform
     * and read by importTask.
     */
    private SimpleArrayMap<String, Long> updatedAtByUuid;

    /**
     * Filled by importTask and never cleared, so a second perform on the same instance appends to
     * the ids of the first.
     */
    private ArrayList<Long> locallyUpdatedIds;

    /**
     * Ids of tasks whose server document is newer than the local copy; accumulates across perform
     * calls like locallyUpdatedIds.
     */
    private ArrayList<Long> remotelyUpdatedIds;

    public ImportTasks(Context context) {
        super(context);

        this.metierShortName = Settings.getInstance().getVerticalMetier().getShortName();
        this.locallyUpdatedIds = new ArrayList<>();
        this.remotelyUpdatedIds = new ArrayList<>();
    }

    @Override
    public boolean perform() throws ServiceException {
        return perform(new ElvotiaV3WS());
    }

    /**
     * perform() passes a new client here. The download spans from minimumBoundTimestamp to the
     * future bound, both in seconds. A token error is reported to DCExceptionManager and yields
     * false; a network error becomes a ServiceException with the no_network message.
     */
    public boolean perform(ElvotiaV3WS webService) throws ServiceException {
        long[] dates = computeSyncBounds();
        long thirtyDaysFromNow = dates[1];
        long minimumBoundTimestamp = dates[4];

        boolean result = true;
        try {
            List<Document> documents = DocumentDAO.getInstance().findAllByField("type", String.valueOf(1), "");
            updatedAtByUuid = new SimpleArrayMap<>(documents.size());

            for (Document document : documents) {
                updatedAtByUuid.put(document.getUuid(), document.getUpdatedAt().getUTCTimeInMillis());
            }
            importedTasks = webService.getMyTasks(metierShortName, minimumBoundTimestamp, thirtyDaysFromNow);
            syncTasks(importedTasks, dates);
            // After syncing, tasks before the oldest past bound are removed.
            TaskDAO.getInstance().deleteTasksBefore(minimumBoundTimestamp);

            Answers.getInstance().logCustom(new CustomEvent("Synchro Tache")
                    .putCustomAttribute("user", Settings.getInstance().getDeviceId()));

        } catch (TokenException e) {
            DCExceptionManager.exception(e);
            result = false;
        } catch(IOException e) {
            throw new ServiceException(getContext().getString(R.string.no_network));
        }
        return result;
    }

    /**
     * Returns an array containing the following times:
     * <ul>
     * <li>{@code dates[0] = lowerBoundTimestamp}</li>
     * <li>{@code dates[1] = upperBoundTimestamp}</li>
     * <li>{@code dates[2] = oldestUnfinishedTimestamp}</li>
     * <li>{@code dates[3] = oldestFinishedTimestamp}</li>
     * <li>{@code dates[4] = minimumBoundTimestamp}</li>
     * </ul>
     */
    private long[] computeSyncBounds() {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        CalendarHelper.setToMidnight(now);
        // Milliseconds are divided by 1000, so every bound in the returned array is in seconds.
        final Long lowerBoundTimestamp = now.getTimeInMillis() / 1000;

        // Upper bound for sync
        final Calendar futurUpperBound = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final int days = Settings.getInstance().getFutureTasksSyncPeriodInDays();
        // The configured period plus one day is added before the time of day is reset; with 30
        // configured the calendar moves 31 days ahead.
        futurUpperBound.add(Calendar.DATE, days + 1);
        CalendarHelper.setToMidnight(futurUpperBound);
        final Long thirtyDaysFromNow = futurUpperBound.getTimeInMillis() / 1000;

        // past bounds for sync
        final Calendar oldestUnfinishedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        oldestUnfinishedCalendar.add(Calendar.DATE, -Settings.getInstance().getUnfinishedPastTasksSyncPeriodInDays());
        CalendarHelper.setToMidnight(oldestUnfinishedCalendar);
        final Long oldestUnfinishedTimestamp = oldestUnfinishedCalendar.getTimeInMillis() / 1000;

        final Calendar oldestFinishedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        oldestFinishedCalendar.add(Calendar.DATE, -Settings.getInstance().getFinishedPastTasksSyncPeriodInDays());
        CalendarHelper.setToMidnight(oldestFinishedCalendar);
        final Long oldestFinishedTimestamp = oldestFinishedCalendar.getTimeInMillis() / 1000;

        // The earlier of the two past bounds. For example, 7 days for unfinished and 30 for
        // finished tasks give the bound 30 days back, so one download covers both rules.
        final long minimumBoundTimestamp = Math.min(oldestFinishedTimestamp, oldestUnfinishedTimestamp);

        return new long[]{
                lowerBoundTimestamp,
                thirtyDaysFromNow,
                oldestUnfinishedTimestamp,
                oldestFinishedTimestamp,
                minimumBoundTimestamp
        };
    }

    /**
     * Updates the Elvotia Task list with documents stored on the server.
     *
     * <p>This has O(n**2) complexity where n is the number of tasks.</p>
     *
     * @param remoteTasks the tasks received from the server.
     * @param dates the dates for the sync bound, as computed by computeSyncBounds()
     * @throws IOException
     */
    private void syncTasks(List<Task> remoteTasks, long[] dates) throws IOException {
        for (Task remoteTask : remoteTasks) {
            importTask(remoteTask, dates);
        }

        // Delete locally existing tasks that where not returned by the server
        final List<Task> localTasks = TaskDAO.getInstance().getAllTasks();
        // Each local task is compared by id against every remote task, so the cost grows with the
        // product of the two counts.
        for (Task localTask : localTasks) {
            boolean isMissingRemotely = true;

            for (Task remoteTask : remoteTasks) {
                if (localTask.getId().equals(remoteTask.getId())) {
                    isMissingRemotely = false;
                    break;
                }
            }

            if (isMissingRemotely) {
                TaskDAO.getInstance().delete(localTask.getId());
            }
        }
    }

    /**
     * Classifies the task first. If its document uuid is known locally and the server copy has a
     * later updatedAt, the id goes to remotelyUpdatedIds (local 1000 against remote 2000
     * qualifies); otherwise a locally updated flag puts it in locallyUpdatedIds. Then a sent
     * document whose start and end lines both carry values marks the task completed, and a task
     * outside the window is deleted.
     */
    private void importTask(Task task, long[] dates) throws IOException {
        if (updatedAtByUuid.containsKey(task.getDocument().getUuid())) {
            Long updatedAt = updatedAtByUuid.get(task.getDocument().getUuid());
            if (updatedAt < task.getDocument().getUpdatedAt().getUTCTimeInMillis()) {
                remotelyUpdatedIds.add(task.getId());
            } else if (task.isLocallyUpdated()) {
                locallyUpdatedIds.add(task.getId());
            }
        } else if (task.isLocallyUpdated()) {
            locallyUpdatedIds.add(task.getId());
        }

        Long startTaskFieldId = task.getStructure().getStartTaskFieldId();
        Long endTaskFieldId = task.getStructure().getEndTaskFieldId();
        Line startDateLine = LineDAO.getInstance().findByDocumentIdAndFieldId(task.getDocumentId(), startTaskFieldId);
        Line endDateLine = LineDAO.getInstance().findByDocumentIdAndFieldId(task.getDocumentId(), endTaskFieldId);
        boolean hasStartDate = startDateLine != null && startDateLine.getValue() != null;
        boolean hasEndDate = endDateLine != null && endDateLine.getValue() != null;

        if (hasStartDate && hasEndDate && task.getDocument().isSent()) {
            task.setStatus("completed");
            TaskDAO.getInstance().update(task);
        }

        // Runs after the status update, so a task that was just completed is judged by the
        // finished-task period.
        if (!shouldKeepTask(task, dates)) {
            TaskDAO.getInstance().delete(task.getId());
        }
    }

    /**
     * Returns true if a task should exist in the database.
     */
    private boolean shouldKeepTask(Task task, long[] dates) {
        long lowerBoundTimestamp = dates[0];
        long oldestUnfinishedTimestamp = dates[2];
        long oldestFinishedTimestamp = dates[3];

        long startDateTimestamp = task.getStartDate().getUTCTimeInMillis() / 1000;

        boolean isInFuture = startDateTimestamp >= lowerBoundTimestamp;
        boolean isRecentFinished = task.isCompleted() && startDateTimestamp >= oldestFinishedTimestamp && startDateTimestamp <= lowerBoundTimestamp;
        boolean isRecentUnfinished = !task.isCompleted() && startDateTimestamp >= oldestUnfinishedTimestamp && startDateTimestamp <= lowerBoundTimestamp;

        return isInFuture | isRecentFinished | isRecentUnfinished;
    }

    /**
     * Unboxes the ids into a primitive array in insertion order, duplicates included, as
     * BroadcastHelper.notifyTaskUpdate expects.
     */
    long[] getLocallyUpdatedIds() {
        final long[] result = new long[locallyUpdatedIds.size()];
        for (int i=0; i < locallyUpdatedIds.size(); i++) {
            result[i] = locallyUpdatedIds.get(i);
        }
        return result;
    }

    long[] getRemotelyUpdatedIds() {
        final long[] result = new long[remotelyUpdatedIds.size()];
        for (int i=0; i < remotelyUpdatedIds.size(); i++) {
            result[i] = remotelyUpdatedIds.get(i);
        }
        return result;
    }

    public List<Task> getImportedTasks() {
        return importedTasks;
    }
}
