/*
 * Deletes sent documents whose send date is older than a configured number of days, all inside one
 * database transaction. execute reads the period from Settings, turns it into a UTC cutoff in
 * milliseconds and passes it to purgeOldDocuments, which walks every stored document and deletes
 * the old sent ones together with their details. A negative period turns the purge off completely.
 */
package elvotia.com.core.service;

import elvotia.com.core.DCExceptionManager;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.CalendarHelper;
import elvotia.com.core.util.PictbaseDB;

import java.util.Calendar;
import java.util.TimeZone;

import timber.log.Timber;

public final class SubmissionPurgeTask {

    private SubmissionPurgeTask() {
        throw new AssertionError();
    } // non instantiable class

    public static void execute() {
        int conservationPeriodInDays = Settings.getInstance().getSubmissionConservationPeriodInDays();

        // No purge if the period is negative
        if (conservationPeriodInDays < 0) {
            Timber.i("Conservation period is " + conservationPeriodInDays + " days. No purge!");
            return;
        }

        // Make sure calendar is UTC for starters
        Calendar cutoffCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Subtract the historic period
        cutoffCal.add(Calendar.DATE, -conservationPeriodInDays);
        // The day offset is applied before setToMidnight, and the millis are read only after both
        // steps, so the cutoff reflects both; a period of 0 subtracts nothing and only the
        // setToMidnight adjustment moves it.
        CalendarHelper.setToMidnight(cutoffCal);
        Long cutoffMillis = cutoffCal.getTimeInMillis();

        Timber.i("Deleting data prior to " + cutoffCal.getTime());

        PictbaseDB.getInstance().beginTransaction();
        try {
            // Delete old documents.
            purgeOldDocuments(cutoffMillis);

            PictbaseDB.getInstance().transactionSuccessfull();
        } catch (DAOException exception) {
            DCExceptionManager.exception(exception);
        }

        PictbaseDB.getInstance().endTransaction();
    }

    private static void purgeOldDocuments(Long cutoffMillis) throws DAOException {
        long sendDateMillis;
        int purgeCount = 0;
        for (Document doc : DocumentDAO.getInstance().findAll()) {
            // Get the best date (sentAt or server updatedAt)
            sendDateMillis = doc.getSentAt().getUTCTimeInMillis();
            // When the sent timestamp is below 42 ms, the server updatedAt is used as the date to
            // compare instead.
            if (sendDateMillis < 42L) {
                sendDateMillis = doc.getServerUpdatedAt().getUTCTimeInMillis();
            }
            if (sendDateMillis < cutoffMillis) {
                // A document older than the cutoff is deleted only if its status is SENT;
                // documents in any other status stay however old they are, and purgeCount counts
                // only actual deletions.
                if (doc.getStatus().equals(Document.DocumentStatusEnum.SENT)) {
                    DocumentDAO.getInstance().deleteWithDetails(doc);
                    purgeCount++;
                }
            }
        }
        Timber.i("Purged " + purgeCount + " documents.");
    }
}
