package com.elvotia.core.common;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elvotia.core.api.servicetask.UploadDocumentTask;
import com.elvotia.core.common.helpers.BroadcastHelper;
import com.elvotia.core.common.helpers.NetworkHelper;
import com.elvotia.core.data.dao.DocumentDAO;
import com.elvotia.core.data.model.Document;
import com.elvotia.core.data.model.DocumentRelation;
import com.elvotia.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

public class BackgroundUploaderService extends IntentService {

    public BackgroundUploaderService() {
        super("BackgroundUploaderService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean didSomething = false;

        try {
            if (NetworkHelper.isConnected() && Settings.getInstance().isLogged()) {
                Timber.d("Starting BackgroundUploaderService");
                List<Long> ids = DocumentDAO.getInstance().getUploadingDocuments();

                if (ids != null && !ids.isEmpty()) {
                    didSomething = true;
                    BroadcastHelper.notifyDocumentUpload(this, null);
                    ExecutorService uploads = Executors.newFixedThreadPool(1);
                    final List<UploadDocumentTask> tasks = new ArrayList<>(ids.size());

                    // check if this document is not already a child document of another we send in ids documents
                    // collect all child documents ID that exists on parents we send
                    List<Long> allChilds = new ArrayList<>();
                    for (Long id : ids) {
                        Document mdocument = DocumentDAO.getInstance().findByPrimaryKey(id);
                        if (mdocument != null) {
                            ArrayList<Document> details = new ArrayList<>();
                            ArrayList<DocumentRelation> relationsuselss = new ArrayList<>();
                            DocumentDAO.getInstance().collectDetails(mdocument, details, relationsuselss);
                            for (Document inside : details) {   // Get only child documents
                                if (!inside.getId().equals(mdocument.getId())) {
                                    allChilds.add(inside.getId());
                                }
                            }
                        }
                    }
                    if (ids.removeAll(allChilds)) {  // if we remove some documents as child, log it
                        Timber.d("Some documents we are sending are master and child documents at the same time... Only send them as child document");
                    }

                    for (Long id : ids) {
                        tasks.add(new UploadDocumentTask(id));
                    }

                    try {
                        List<? extends Future<?>> futures = uploads.invokeAll(tasks);
                        for (Future<?> future : futures) {
                        	try {
                                if (Settings.getInstance().isLogged()) { // Eventually user can be logout: avoid getting user when unlogged
                                    future.get();
                                }
							} catch (ExecutionException e) {
				                Timber.e(e, "%s while BackgroundUploaderService:onHandleIntent", e.getClass().getName());
							}
                        }
                        futures.clear();
                    } catch (InterruptedException e) {
                        Timber.e(e, "%s while BackgroundUploaderService:onHandleIntent", e.getClass().getName());
                    } finally {
                        uploads.shutdown();
                    }
                    tasks.clear();
                }
            }
        } catch (IllegalStateException e) {
            Timber.e(e, "%s while BackgroundUploaderService:onHandleIntent", e.getClass().getName());
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            if (Settings.getInstance().isLogged() && didSomething) {
                BroadcastHelper.notifyDocumentUploaded(this);
            }
        }
    }
}
