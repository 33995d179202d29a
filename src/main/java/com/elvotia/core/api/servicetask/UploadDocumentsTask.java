package com.elvotia.core.api.servicetask;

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

/**
 * Uploads every document in uploading state, one master at a time. Failures are logged and never
 * rethrown.
 */
public class UploadDocumentsTask {

    public UploadDocumentsTask() {
    }

    public void perform() {
        try {
            List<Long> uploadingDocuments = DocumentDAO.getInstance().getUploadingDocuments();

            if (uploadingDocuments != null && !uploadingDocuments.isEmpty()) {

                ExecutorService executorService = Executors.newFixedThreadPool(1);
                ArrayList<UploadDocumentTask> tasks = new ArrayList<>(uploadingDocuments.size());

                List<Long> childDoc = new ArrayList<>();
                for (Long id : uploadingDocuments) {
                    Document doc = DocumentDAO.getInstance().findByPrimaryKey(id);
                    if (doc != null) {
                        List<Document> details = new ArrayList<>();
                        List<DocumentRelation> relations = new ArrayList<>();
                        DocumentDAO.getInstance().collectDetails(doc, details, relations);
                        for (Document aDetail : details) {
                            if (!aDetail.getId().equals(doc.getId())) {
                                childDoc.add(aDetail.getId());
                            }
                        }
                    }
                }

                // A document that is also a detail of another pending document is dropped here,
                // since its master's upload already sends it.
                if(uploadingDocuments.removeAll(childDoc)) {
                    Timber.d("Some documents we are sending are master and child documents at the same time... Only send them as child document");
                }

                for (Long id : uploadingDocuments) {
                    tasks.add(new UploadDocumentTask(id));
                }

                try {
                    // invokeAll waits for all tasks; with one thread they run one after another.
                    List<Future<Boolean>> futures = executorService.invokeAll(tasks);

                    for (Future<Boolean> future : futures) {
                        try {
                            // After a logout the results are not read, so their failures go
                            // unlogged.
                            if(Settings.getInstance().isLogged()) {
                                future.get();
                            }
                        } catch (ExecutionException e) {
                            Timber.e(e, "%s while UploadDocumentsTask:onHandleIntent", e.getClass().getName());
                        }
                    }

                    futures.clear();

                } catch (InterruptedException e) {
                    Timber.e(e, "%s while UploadDocumentsTask:onHandleIntent", e.getClass().getName());
                } finally {
                    executorService.shutdown();
                }


                tasks.clear();
            }
        } catch(IllegalStateException e) {
            Timber.e(e, "%s while UploadDocumentsTask:onHandleIntent", e.getClass().getName());
        }
    }
}
