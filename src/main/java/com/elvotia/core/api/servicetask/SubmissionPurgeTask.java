/*
 * Deletes SYNCED documents older than the configured number of days. The cutoff is counted back
 * from now in UTC and moved to midnight, and all deletes run inside one database transaction.
 * execute checks the settings and login state and computes the cutoff; purgeBefore scans every
 * document and deletes each match with its details.
 */
package com.elvotia.core.api.servicetask;

import com.elvotia.air.events.ElvotiaAirEvents;
import com.elvotia.core.common.helpers.CalendarHelper;
import com.elvotia.core.data.PictbaseDB;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.settings.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public final class SubmissionPurgeTask {
    private SubmissionPurgeTask() {
        // The class has only static methods; the constructor throws so that it is never
        // instantiated.
        throw new AssertionError();
    }

    private static void purgeBefore(Long timeInMillis) {
        Document document;

        int deleted = 0;
        List<Document> documents = DocumentDAO.getInstance().findAll();
        for (int i = 0; i < documents.size(); i++) {
            document = documents.get(i);
            long docTimeInMillis = document.getSentAt().getUTCTimeInMillis();
            // When the sent-at time is below 42 ms, the server-updated time is used instead. Only
            // documents strictly older than the cutoff and in SYNCED status are deleted.
            if (docTimeInMillis < 42) {
                docTimeInMillis = document.getServerUpdatedAt().getUTCTimeInMillis();
            }
            if (docTimeInMillis < timeInMillis && document.getStatus().equals(Document.DocumentStatusEnum.SYNCED)) {
                deleted++;
                DocumentDAO.getInstance().deleteWithDetails(document);
            }
        }
        Timber.i("Purged " + deleted + " documents.");
    }

    public static void execute() {
        int conservationPeriod = Settings.getInstance().getSubmissionConservationPeriodInDays();
        // A negative period turns the purge off. With 0, the cutoff is midnight of the current UTC
        // day, and with 30 it is midnight 30 days ago.
        if (conservationPeriod < 0) {
            Timber.i("Conservation period is " + conservationPeriod + " days. No purge!");
            return;
        } else if (!Settings.getInstance().isLogged()) {
            Timber.i("User is not logged. No purge!");
            return;
        }

        Calendar calendarInstance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendarInstance.add(Calendar.DAY_OF_MONTH, -conservationPeriod);

        // Delete data prior to midnight
        CalendarHelper.setToMidnight(calendarInstance);

        Long timeInMillis = calendarInstance.getTimeInMillis();

        Timber.i("Deleting data prior to " + calendarInstance.getTime());
        ElvotiaAirEvents.INSTANCE.log("SUBMISSION_PURGE", "Deleting data prior to " + calendarInstance.getTime());
        PictbaseDB.getInstance().beginTransaction();
        try {
            purgeBefore(timeInMillis);

            // The transaction is marked successful only when purgeBefore returns without throwing;
            // endTransaction runs in every case.
            PictbaseDB.getInstance().transactionSuccessfull();
        } finally {
            PictbaseDB.getInstance().endTransaction();
        }
    }
}
