package elvotia.com.core;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.dao.DAOException;
import elvotia.com.core.dao.DocumentDAO;
import elvotia.com.core.model.Document;
import elvotia.com.core.model.DocumentRelation;
import elvotia.com.core.receiver.PictBaseWakeFullReceiver;
import elvotia.com.core.service.UploadDocumentTask;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.DocumentsActivity;
import elvotia.com.core.util.BroadcastHelper;
import elvotia.com.core.util.ExceptionHelper;
import elvotia.com.core.util.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performs document upload tasks in a background service.
 */
public class BackgroundUploaderService extends IntentService {

    /** LogCat TAG */
    public static final String TAG = "BgUploaderService";

    /** Upload in progress notification Id. */
    public static final int UPLOAD_IN_PROGRESS_NOTIFICATION_ID = 1000;

    /**
     * Default constructor.
     */
    public BackgroundUploaderService() {
        super(TAG);
    }

    /**
     * Uploads pending documents only when connected and logged in. Every path, including the early
     * return on IllegalStateException, releases the wakeful intent in finally.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        android.util.Log.d(TAG, "Starting the service");
        try {
            // If we have a connection and a logged user
            if (NetworkHelper.isConnected(this) && Settings.getInstance().isLogged()) {
                // Check if we have any documents to send
                List<Long> uploadingDocumentIds = DocumentDAO.getInstance().getUploadingDocuments();

                // If there are any documents to submit
                if (uploadingDocumentIds != null && !uploadingDocumentIds.isEmpty()) {

                    // Notify we are about to upload the documents
                    BroadcastHelper.notifyDocumentUpload(this, null);

                    final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Setup the in progress action bar notification
                    final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this).setSmallIcon(PictBaseApplication.getInstance().getNotificationIcon()).setAutoCancel(false)
                            .setContentTitle(getString(R.string.documents_sending))
                            .setContentText(getString(R.string.documents_sending_message, uploadingDocumentIds.size()))
                            .setNumber(uploadingDocumentIds.size());

                    // Set the status bar large icon
                    try {
                        notifBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.av_upload_light));
                    } catch (Exception e) {
                        // The large icon is optional
                    }

                    // Just listen for updates
                    notifBuilder.setOnlyAlertOnce(true);

                    // Cannot cancel it
                    notifBuilder.setOngoing(true);

                    // Initialize the current date time
                    notifBuilder.setWhen(System.currentTimeMillis());
                    // Tapping the progress notification opens DocumentsActivity.
                    notifBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, DocumentsActivity.class), 0));
                    // The notification is shown only when enabled, but the builder and manager are
                    // still handed to every upload task.
                    if(PictBaseApplication.getInstance().isDisplayNotification()) {
                        notificationManager.notify(UPLOAD_IN_PROGRESS_NOTIFICATION_ID, notifBuilder.build());
                    }

                    // At most four documents upload at the same time.
                    final ExecutorService executor = Executors.newFixedThreadPool(4);

                    // Initialize progression counter
                    final AtomicInteger currentDocumentSending = new AtomicInteger(0);
                    // Each task shares this counter and receives the total so it can report
                    // progress.
                    final List<UploadDocumentTask> taskList = new ArrayList<>(uploadingDocumentIds.size());

                    // Look for any child document, which have to be deleted from the list of documents to send
                    final List<Long> documentsToRemove = new ArrayList<>();

                    // Collect details for each document to upload to find child documents to delete from the list
                    for (Long currentDocumentId : uploadingDocumentIds) {
                        try {
                            // Finds the document by Id
                            final Document doc = DocumentDAO.getInstance().findByPrimaryKey(currentDocumentId);
                            // An id whose document is not found keeps its place in the list and
                            // still gets an upload task.
                            if (doc != null) {


                                final List<Document> collectedDocuments = new ArrayList<>();
                                final List<DocumentRelation> collectedRelations = new ArrayList<>();
                                DocumentDAO.getInstance().collectDetails(doc, collectedDocuments, collectedRelations);

                                for (Document collectedDocument : collectedDocuments) {
                                    // Reject the parent document
                                    if (!collectedDocument.getId().equals(doc.getId())) {
                                        // Ask to remove the child documents from the list of documents to send
                                        documentsToRemove.add(collectedDocument.getId());
                                    }
                                }
                            }
                        } catch (DAOException e) {
                            // A lookup failure is logged and the loop moves on. That document's
                            // children then stay in the list.
                            Crashlytics.logException(e);
                        }
                    }

                    // Remove the child document from the list of documents to upload
                    if ( uploadingDocumentIds.removeAll(documentsToRemove)) {
                        Log.w(TAG, "Some documents we are sending are master and child documents at the same time... Only send them as child document");
                    }

                    // Iterate over documents to create submission tasks
                    for (final Long currentDocumentId : uploadingDocumentIds) {
                        // The total given to each task is the count after child removal. For
                        // example, 5 pending ids with 2 children removed give 3 tasks, each told
                        // the total is 3.
                        taskList.add(new UploadDocumentTask(BackgroundUploaderService.this, currentDocumentId, currentDocumentSending, uploadingDocumentIds.size(), notifBuilder, notificationManager, false));
                    }

                    // invokeAll blocks until every task has finished, so the loop below only reads
                    // outcomes.
                    try {
                        // Invoke all document submission and wait
                        final List<? extends Future<?>> results = executor.invokeAll(taskList);

                        // Wait for each result
                        for (final Future<?> docId : results) {
                            try {
                                // If the user logged out meanwhile, a result is not read, and any
                                // failure it holds goes unlogged.
                                if (Settings.getInstance().isLogged()) {
                                    docId.get();
                                }
                            } catch (ExecutionException e) {
                                // One failed upload is logged and does not stop the remaining
                                // results from being read.
                                android.util.Log.e(TAG, "Background upload submission failed, non block: " + ExceptionHelper.getMessage(e.getCause()));

                                // Simply log exception and continue
                                if (null != e.getCause()) {
                                    android.util.Log.e(TAG, "Background submission failed: " + ExceptionHelper.getMessage(e.getCause()));
                                    Crashlytics.logException(e.getCause());
                                } else {
                                    android.util.Log.e(TAG, "Background submission failed: Unknown cause - " + ExceptionHelper.getMessage(e));
                                    Crashlytics.logException(e);
                                }
                            }
                        }

                        results.clear();
                    } catch (InterruptedException e) {
                        // Interruption abandons reading results. The executor is still shut down
                        // and the notification still removed below.
                        android.util.Log.e(TAG, "Background upload submission failed, block: " + ExceptionHelper.getMessage(e.getCause()));

                        android.util.Log.e(TAG, "Background submission failed: " + ExceptionHelper.getMessage(e));
                        Crashlytics.logException(e);
                    }

                    taskList.clear();

                    // Release the worker threads
                    executor.shutdown();

                    // Once all is done, remove the notification
                    notificationManager.cancel(UPLOAD_IN_PROGRESS_NOTIFICATION_ID);

                    // The uploaded broadcast is sent only while a user is still logged in.
                    if(Settings.getInstance().isLogged() ) {
                        // Notify the documents have been uploaded
                        BroadcastHelper.notifyDocumentUploaded(this);
                    }
                }
            } else{
                // Also reached when no user is logged in.
                Log.e(TAG, "Failed to upload documents: no network available");
            }
        } catch(IllegalStateException e){
            return;
        } finally {
            // Always releases the wake lock held for this intent, whichever path was taken.
            PictBaseWakeFullReceiver.completeWakefulIntent(intent);
        }

    }

}
