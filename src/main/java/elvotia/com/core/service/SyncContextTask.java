/*
 * Brings local documents in line with the server's list of submission changes since the last
 * context sync. perform creates the web service, reads the token and platform short name,
 * recreates the two conflict lists and calls syncContext. syncContext registers this task on the
 * application, fetches the UserContext from the stored timestamp, and hands each entry to
 * applyContextDeletion or processContext. When the whole list is handled without a cancel, it
 * stores the server time as the next timestamp and broadcasts a summary built from the counters
 * and lists.
 */
package elvotia.com.core.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import elvotia.com.core.BaseApplication;
import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.service.exception.ServiceException;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.ws.ElvotiaLogger;
import elvotia.com.core.ws.ElvotiaV3WS;
import elvotia.com.core.ws.TokenException;
import elvotia.com.core.ws.model.Token;
import elvotia.com.core.ws.model.UserContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;

import timber.log.Timber;

public class SyncContextTask extends BaseServiceTask {

    private ElvotiaV3WS webService;

    /**
     * Counters start at zero per instance and are not reset by perform; they count imports of new
     * documents, re-imports of existing ones, and successful local deletions.
     */
    private int nbAdded = 0;
    private int nbUpdated = 0;
    private int nbDeleted = 0;
    /**
     * Hold uuids of conflicts: documents edited locally but changed remotely, and documents
     * deleted remotely but kept because they are unsent or were updated locally after the
     * deletion.
     */
    private List<String> updatedSubmission;
    private List<String> deletedSubmission;

    public SyncContextTask(Context context) {
        super(context);
    }

    @Override
    public boolean perform() throws ServiceException {
        boolean contextSynced = false;
        this.webService = new ElvotiaV3WS();

		/* Updating context, fetching possible deletions */
        Token token = Settings.getInstance().getToken();
        String platformShortname = Settings.getInstance().getVerticalMetier().getShortName();
        updatedSubmission = new ArrayList<String>();
        deletedSubmission = new ArrayList<String>();

        // Any exception ends here: TokenException silently, everything else, including the
        // no-network ServiceException, with a stack trace; either way perform returns false.
        try {
            contextSynced = syncContext(token, platformShortname);
        } catch (TokenException ex) {
            // ignored
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contextSynced;
    }

    private boolean syncContext(Token token, String platformShortname) throws TokenException, ServiceException {
        boolean contextSynced;
        try {
            // Cleared again in the finally block on every exit.
            PictBaseApplication.getInstance().setContextSyncingTask(this); // Sync started

            // The stored timestamp is looked up by platform URL and device id and limits the
            // server reply to changes after it.
            String lastContextSyncTimestamp = Settings.getInstance().getLastContextSynchronizationTimestamp(Settings.getInstance().getPlatformURL(), Settings.getInstance().getDeviceId());
            UserContext userContext = this.webService.getContext(Settings.getInstance().getVerticalMetier().getShortName(), lastContextSyncTimestamp);

            // Returning here still runs the finally block, which clears the syncing task and the
            // syncing flag.
            if (userContext == null) {
                // No context returned
                return false;
            }

            for (UserContext.SingleContext contextToProcess : userContext.getSubmissions()) {
                // check if we need to cancel this task
                if (cancelAsked) {
                    break;
                }
                // Both a context-level deletion and a per-submission deletion go through the same
                // removal path.
                if (contextToProcess.getContextDeletedAt() != null) {
                    // Context deletion
                    applyContextDeletion(contextToProcess);
                } else if (contextToProcess.getDeletedAt() != null) {
                    applyContextDeletion(contextToProcess);
                } else {
                    processContext(token, platformShortname, contextToProcess);
                }
            }

            // If all context has been processed without any cancel call, we update
            // last context synchronization data in order to avoid doing it next time
            if (!cancelAsked) {
                Timber.i("========Context synced, updating timestamp=========");
                // we broadcast an intent to tell the UI that the context has been synced
                PictBaseApplication.getInstance().setContextSyncingTask(null); // sync ended

                // The server's time is stored rather than the device clock, so the next request is
                // measured on the server's timeline.
                Settings.getInstance().setLastContextSynchronizationTimestamp(
                        String.valueOf(userContext.getServerTime()));

                // building a notification message
                StringBuilder message = new StringBuilder();
                // inserting in a stringBuilder conflict data message
                if ((getUpdatedSubmission().size() + getDeletedSubmission().size()) > 1) {
                    // The two sizes are added as ints before the string resource is concatenated,
                    // so 1 updated plus 2 deleted prints 3 followed by the plural conflict text,
                    // not 12.
                    message.append(getUpdatedSubmission().size() + getDeletedSubmission().size() + getContext().getString(R.string.submissions_conflict));
                } else if ((getUpdatedSubmission().size() + getDeletedSubmission().size()) == 1) {
                    message.append(getUpdatedSubmission().size() + getDeletedSubmission().size() + getContext().getString(R.string.submission_conflict));
                }
                // inserting in a stringBuilder submission added message
                if (getNbAdded() == 1) {
                    // Here the string comes first, so the count is appended as text after a
                    // newline and a space; with no conflicts the message therefore starts with a
                    // newline.
                    message.append("\n " + getNbAdded() + getContext().getString(R.string.submission_added));
                } else if (getNbAdded() > 1) {
                    message.append("\n " + getNbAdded() + getContext().getString(R.string.submissions_added));
                }
                // inserting in a stringBuilder submission updated message
                if (getNbUpdated() == 1) {
                    message.append("\n " + getNbUpdated() + getContext().getString(R.string.submission_updated));
                } else if (getNbUpdated() > 1) {
                    message.append("\n " + getNbUpdated() + getContext().getString(R.string.submissions_updated));
                }
                // inserting in a stringBuilder submission deleted message
                if (getNbDeleted() == 1) {
                    message.append("\n " + getNbDeleted() + getContext().getString(R.string.submission_deleted));
                } else if (getNbDeleted() > 1) {
                    message.append("\n " + getNbDeleted() + getContext().getString(R.string.submissions_deleted));
                }

                Intent intent = new Intent("com.elvotia.pictbase.intent.CONTEXT_SYNCED");
                intent.putExtra("message", message.toString());
                // Lists are copied into arrays for the intent extras; the drawer counter is
                // refreshed only when there are local-edit conflicts.
                if (getUpdatedSubmission() != null && getUpdatedSubmission().size() > 0) {
                    String[] uuidListUpdated = new String[getUpdatedSubmission().size()];
                    for (int i = 0; i < uuidListUpdated.length; i++) {
                        uuidListUpdated[i] = getUpdatedSubmission().get(i);
                    }
                    intent.putExtra("uuidsUpdated", uuidListUpdated);
                    // notify Drawer to update counter
                    BroadcastHelper.notifyDrawerCounterUpdate(getContext());
                }
                if (getDeletedSubmission() != null && getDeletedSubmission().size() > 0) {
                    String[] uuidListDeleted = new String[getDeletedSubmission().size()];
                    for (int i = 0; i < uuidListDeleted.length; i++) {
                        uuidListDeleted[i] = getDeletedSubmission().get(i);
                    }
                    intent.putExtra("uuidsDeleted", uuidListDeleted);
                }
                // to not have a notification when there is no message
                if (getNbAdded() > 0 || getNbDeleted() > 0 || getNbUpdated() > 0 || getDeletedSubmission().size() > 0 || getUpdatedSubmission().size() > 0) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                contextSynced = true;
            } else {
                contextSynced = false;
            }
        } catch (TokenException e) {
            PictBaseApplication.getInstance().setContextSyncingTask(null); // sync ended in case of exception
            throw e;
        } catch (IOException e) {
            PictBaseApplication.getInstance().setContextSyncingTask(null); // sync ended in case of exception
            String message = getContext().getString(R.string.no_network);
            throw new ServiceException(message);
        } finally {
            // Runs on every exit, including the early null return and rethrown exceptions, marking
            // the task done and the application as no longer syncing.
            done = true;
            PictBaseApplication.getInstance().setContextSyncingTask(null); // sync ended
            BaseApplication.setSyncing(false);
        }
        return contextSynced;
    }

    private void applyContextDeletion(UserContext.SingleContext contextToProcess) {
        // A uuid with no local document is ignored.
        Document docToDelete = DocumentDAO.getInstance().findFirstByField("uuid", contextToProcess.getUuid());
        if (docToDelete != null) {
            if (docToDelete.isSent()) {
                // A sent document is deleted only if it was last updated before the deletion time:
                // local updatedAt 1000 ms with deletedAt 2000 ms deletes it, while local updatedAt
                // 3000 ms keeps it and records a conflict.
                if ((contextToProcess.getDeletedAt() != null && docToDelete.getUpdatedAt().getUTCTimeInMillis() < contextToProcess.getDeletedAt().getTime()) || (contextToProcess.getContextDeletedAt() != null && docToDelete.getUpdatedAt().getUTCTimeInMillis() < contextToProcess.getContextDeletedAt().getTime())) {
                    DeleteDocumentTask task = new DeleteDocumentTask(this.context, new long[]{docToDelete.getId()}, false);
                    try {
                        task.perform();
                        // nbDeleted grows only when DeleteDocumentTask finishes without throwing;
                        // a failure is logged and the loop goes on.
                        nbDeleted++;
                    } catch (ServiceException e) {
                        ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
                    }
                } else {
                    deletedSubmission.add(contextToProcess.getUuid());
                }
            } else {
                deletedSubmission.add(contextToProcess.getUuid());
            }
        }
    }

    private void processContext(Token token, String platformShortname, UserContext.SingleContext contextToProcess)
            throws TokenException, ServiceException {
        try {
            Document documentToProcess = DocumentDAO.getInstance().findFirstByField("uuid", contextToProcess.getUuid());

            // Imports when the document is missing locally, or when the remote copy is newer and
            // the local one is SENT, BROADCAST or DOWNLOADED; for example local updatedAt 1000 ms,
            // remote 1500 ms and status SENT re-imports it and counts an update.
            if (documentToProcess == null || (documentToProcess.getUpdatedAt().getUTCTimeInMillis() < contextToProcess.getUpdatedAt().getTime()
                    && (documentToProcess.getStatus() == Document.DocumentStatusEnum.SENT || documentToProcess.getStatus() == Document.DocumentStatusEnum.BROADCAST || documentToProcess.getStatus() == Document.DocumentStatusEnum.DOWNLOADED))) {
                /*
                 * Either it is a new
				 * document to add to the device, either this new document must also update the one on the device
				 */
                importSubmission(token, platformShortname, contextToProcess.getUuid(), documentToProcess);

            } else {
                // documentToProcess is never null here, since null takes the import branch; a
                // conflict needs a local edit after sending, a remote change after sending, and a
                // draft or saved status.
                if ((documentToProcess.getUpdatedAt().getUTCTimeInMillis() > documentToProcess.getSentAt().getUTCTimeInMillis()
                        && contextToProcess.getUpdatedAt().getTime() > documentToProcess.getSentAt().getUTCTimeInMillis())
                        && (documentToProcess.isDraft() || documentToProcess.isSaved())) {
                    // this document is in local edition but has been modified remotely, so we add it
                    updatedSubmission.add(contextToProcess.getUuid());
                } else {
                    //e.g. case where document is local and "SENT", nothing to do !
                    Log.e("tag", "Do nothing with submission : " + contextToProcess.getUuid());
                }
            }
        } catch (JSONException e) {
            // JSON and DAO failures are logged and only skip this submission, while
            // ServiceException and TokenException propagate and end the whole sync.
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (DAOException e) {
            ElvotiaLogger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ServiceException e) {
            throw e;
        }
    }

    /**
     * Method to import context of a submission in app
     */
    private void importSubmission(Token token, String platformShortname, String uuid, Document documentToProcess)
            throws TokenException, JSONException, DAOException, ServiceException {
        ImportSubmissionTask importSubmissionTask = new ImportSubmissionTask(getContext(), uuid);
        importSubmissionTask.perform();
        // count imported or updated submission
        if (documentToProcess == null) {
            nbAdded += 1;
        } else {
            nbUpdated += 1;
        }
    }

    public int getNbAdded() {
        return nbAdded;
    }

    public int getNbUpdated() {
        return nbUpdated;
    }

    public int getNbDeleted() {
        return nbDeleted;
    }

    /**
     * Returns the live list field itself, recreated on each perform.
     */
    public List<String> getUpdatedSubmission() {
        return updatedSubmission;
    }

    public List<String> getDeletedSubmission() {
        return deletedSubmission;
    }

}
